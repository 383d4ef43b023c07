package com.calvodex.servicedesk.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.servicedesk.WebAppServer;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SDStateFilterTest {

    static WebAppServer web;

    @BeforeAll
    static void start() throws Exception {
        web = new WebAppServer();
        // Stands where the views are served: answers 200 for whatever the filter lets through.
        web.context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse res) {
                res.setStatus(200);
            }
        }), "*.cc");
        web.start();
    }

    @AfterAll
    static void stop() throws Exception {
        web.server.stop();
    }

    @Test
    void onlyListedNamesPass() throws Exception {
        assertEquals(200, web.status("/STATE_ID/1/GroupsView.cc"));
        assertEquals(404, web.status("/STATE_ID/1/Nope.cc"));
        assertEquals(404, web.status("/STATE_ID/1/a/GroupsView.cc"));
        assertEquals(404, web.status("/STATE_ID/x/GroupsView.cc"));
    }

    @Test
    void helpdeskAndViewSuffixesPassOnlyForTheirBaseNames() throws Exception {
        assertEquals(200, web.status("/STATE_ID/7/Groups_HD_3.cc"));
        assertEquals(200, web.status("/STATE_ID/7/RelView_2_HD_5.cc"));
        assertEquals(404, web.status("/STATE_ID/7/Nope_HD_3.cc"));
        assertEquals(404, web.status("/STATE_ID/7/Nope_2.cc"));
    }
}
