/*
 * Builds a chart export page in two buffers, one for body elements and one for scripts.
 * getStringHTML always places the body before the scripts, so the target divs exist when the
 * scripts run, whatever order the add methods were called in. The buffers are never cleared, so
 * repeated calls keep appending.
 */
package com.calvodex.servicedesk.reports.zchart;

/**
 * Builds the small HTML page in which a chart is drawn for export: the element the chart is drawn
 * into, the chart scripts and the call that draws the data.
 */
public class HTMLConstructor {

    private StringBuilder body = new StringBuilder();
    private StringBuilder scripts = new StringBuilder();

    /**
     * Adds the element, with this id, that the chart is drawn into.
     */
    public void addSelector(String id) {
        body.append("<div id=\"").append(id).append("\"></div>\n"); //No I18N
    }

    /**
     * Loads the given script files, then runs the given script text.
     */
    public void addJSExecution(String[] jsFiles, String function) {
        for (String jsFile : jsFiles) {
            scripts.append("<script type=\"text/javascript\" src=\"file://").append(jsFile).append("\"></script>\n"); //No I18N
        }
        scripts.append("<script type=\"text/javascript\">\n").append(function).append("\n</script>\n"); //No I18N
    }

    public String getStringHTML() {
        return "<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"UTF-8\">\n</head>\n<body>\n" + body + scripts + "</body>\n</html>\n"; //No I18N
    }
}
