// Stand-in for the maker's start-up library (com.adventnet.start): reads the system settings of conf/TrayIconInfo.xml.
package com.adventnet.start;

import java.io.File;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class TrayIconInfoParser {

    private final String filePath;

    public TrayIconInfoParser(String filePath) {
        this.filePath = filePath;
    }

    /** The attributes of the SystemInfo element (WebPort, RequestScheme, ...), or null when the file has none. */
    public Properties getSystemInfo() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); // No I18N
        NodeList nodes = factory.newDocumentBuilder().parse(new File(filePath)).getElementsByTagName("SystemInfo"); // No I18N
        if (nodes.getLength() == 0) {
            return null;
        }
        Properties props = new Properties();
        NamedNodeMap attributes = ((Element) nodes.item(0)).getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            props.setProperty(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
        }
        return props;
    }
}
