/*
 * Turns a flat XML answer into a response object. It copies each direct child element's trimmed
 * text into a JSON object under the element's name, then lets Gson map that object onto the given
 * class.
 */
package com.naver.glink.android.sdk.api.request;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads a flat XML answer: each child element of the root becomes the response field of the same
 * name.
 */
public class XmlNetworkResponseParser {

    public <T> T parse(byte[] data, Class<T> responseClass) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(data)).getDocumentElement();
        JsonObject fields = new JsonObject();
        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            // Only element children count, so whitespace text and comments between elements are
            // skipped.
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                // A nested element yields all of its descendants' text joined together. A name
                // that repeats keeps only its last value, because the JSON object replaces the
                // earlier property.
                fields.addProperty(child.getNodeName(), child.getTextContent().trim());
            }
        }
        // Every value is a string, so Gson must convert it for numeric or boolean fields. Text
        // that does not fit such a field fails here with an exception.
        return new Gson().fromJson(fields, responseClass);
    }
}
