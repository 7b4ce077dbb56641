package main;

import controllers.MainDashboardController;

/** A page whose controller wants the dashboard that loaded it. */
public interface HasMainController {

    /**
     * Receives the dashboard controller that loaded the page.
     */
    void setMainController(MainDashboardController c);
}
