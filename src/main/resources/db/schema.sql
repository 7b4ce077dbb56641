-- Local school database: created on the first connection, filled by any SQLite tool.
CREATE TABLE IF NOT EXISTS stages (
    stage_id   INTEGER PRIMARY KEY,
    stage_name TEXT NOT NULL
);
INSERT OR IGNORE INTO stages (stage_id, stage_name) VALUES (1, 'Primary'), (2, 'Middle'), (3, 'Secondary');

CREATE TABLE IF NOT EXISTS schools (
    school_id     INTEGER PRIMARY KEY,
    school_name   TEXT,
    department    TEXT,
    stage_id      INTEGER REFERENCES stages (stage_id),
    school_type   TEXT,
    academic_year TEXT
);

CREATE TABLE IF NOT EXISTS periods (
    period_id   INTEGER PRIMARY KEY,
    period_name TEXT NOT NULL
);
INSERT OR IGNORE INTO periods (period_id, period_name) VALUES
    (1, 'الفصل الأول - الفترة الأولى'),
    (2, 'الفصل الأول - الفترة الثانية'),
    (3, 'الفصل الأول - الفترة النهائية'),
    (4, 'الفصل الثاني - الفترة الأولى'),
    (5, 'الفصل الثاني - الفترة الثانية'),
    (6, 'الفصل الثاني - الفترة النهائية');

CREATE TABLE IF NOT EXISTS safs (
    saf_id    INTEGER PRIMARY KEY,
    stage_id  INTEGER REFERENCES stages (stage_id),
    saf_order INTEGER,
    saf_name  TEXT
);

CREATE TABLE IF NOT EXISTS fasels (
    fasel_id  INTEGER PRIMARY KEY,
    saf_id    INTEGER REFERENCES safs (saf_id),
    fasel_num INTEGER
);

CREATE TABLE IF NOT EXISTS students (
    student_id   INTEGER PRIMARY KEY,
    student_name TEXT
);

CREATE TABLE IF NOT EXISTS student_summary (
    student_id INTEGER REFERENCES students (student_id),
    saf_id     INTEGER REFERENCES safs (saf_id),
    fasel_id   INTEGER REFERENCES fasels (fasel_id),
    period_id  INTEGER REFERENCES periods (period_id),
    gpa        REAL,
    grade      TEXT
);

CREATE TABLE IF NOT EXISTS scores (
    student_id       INTEGER REFERENCES students (student_id),
    period_id        INTEGER REFERENCES periods (period_id),
    subject_name     TEXT,
    subject_nickname TEXT,
    score_total      REAL,
    grade            TEXT
);

CREATE TABLE IF NOT EXISTS signup (
    id          INTEGER PRIMARY KEY AUTOINCREMENT,
    schoolName  TEXT,
    schoolPhone TEXT,
    schoolCity  TEXT,
    deviceID    TEXT,
    status      TEXT,
    is_signup   INTEGER
);
