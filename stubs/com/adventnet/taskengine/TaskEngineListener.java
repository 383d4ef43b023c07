// Stand-in for the maker's task engine (com.adventnet.taskengine): starts and stops the engine with the web application.
package com.adventnet.taskengine;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class TaskEngineListener implements ServletContextListener {

    public void contextInitialized(ServletContextEvent event) {
        Scheduler.getInstance().start();
    }

    public void contextDestroyed(ServletContextEvent event) {
        Scheduler.getInstance().stop();
    }
}
