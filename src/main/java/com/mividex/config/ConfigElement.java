/*
 * Wraps a DOM element for read-only lookups. The public constructor parses a whole stream and
 * keeps the root, and getChild and getChildren wrap matching direct children through the private
 * constructor, so callers walk down the tree one level at a time. Missing children and attributes
 * come back as null, not as empty values.
 */
package com.mividex.config;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * One element of a parsed configuration file (esconfig.xml, bleConfig.xml); built from a stream it
 * is the document's root element.
 */
public class ConfigElement {
    private final Element element;

    /**
     * A stream that does not hold well-formed XML throws IOException, as an unreadable file does.
     */
    public ConfigElement(InputStream inputStream) throws IOException {
        try {
            element = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(inputStream).getDocumentElement();
        } catch (IOException e) {
            // Rethrown unchanged so I/O failures keep their own type; only parser setup and parse
            // errors are wrapped.
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private ConfigElement(Element element) {
        this.element = element;
    }

    /**
     * The first direct child with this tag name, or null.
     */
    public ConfigElement getChild(String name) {
        List<ConfigElement> children = getChildren(name);
        // get(0) never sees an empty list, since getChildren returns null when nothing matches.
        return children == null ? null : children.get(0);
    }

    /**
     * The direct children with this tag name, in document order; null when there are none.
     */
    public List<ConfigElement> getChildren(String name) {
        List<ConfigElement> children = new ArrayList<>();
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            // Text, comment and other non-element nodes are skipped, grandchildren are not
            // searched, and the tag name must match exactly, including case.
            if (node instanceof Element && node.getNodeName().equals(name)) {
                children.add(new ConfigElement((Element) node));
            }
        }
        return children.isEmpty() ? null : children;
    }

    /**
     * The attribute's value, or null when the element has no such attribute.
     */
    public String getAttribute(String name) {
        // DOM getAttribute gives an empty string for a missing attribute, so hasAttribute is
        // checked first to tell that case apart from an attribute that is present but empty.
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    public String getText() {
        // getTextContent joins the text of all descendants, not only the direct text children.
        return element.getTextContent();
    }
}
