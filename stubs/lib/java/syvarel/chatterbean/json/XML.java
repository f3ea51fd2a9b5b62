/*
 * Stand-in for the AIML library's XML-to-JSON converter, written from the bot manager's use of
 * it. Each element becomes a key; repeated siblings become an array, a single one stays a value; a
 * text-only element becomes its trimmed text, with numbers and booleans coerced ("00123" stays
 * text); an empty element becomes ""; text beside child elements goes under "content". Input that
 * is not XML gives {}.
 */
package syvarel.chatterbean.json;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XML {

    public static JSONObject toJSONObject(String xml) {
        JSONObject result = new JSONObject();
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader("<xml>" + xml + "</xml>"))).getDocumentElement();
            fill(result, root);
        } catch (Exception e) {
            return new JSONObject();
        }
        return result;
    }

    /**
     * Adds the child elements of element to json; returns the text beside them.
     */
    private static String fill(JSONObject json, Element element) throws Exception {
        StringBuilder text = new StringBuilder();
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            // Attributes are dropped here, unlike org.json's XML.toJSONObject, which adds each one
            // as a key.
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                String name = child.getNodeName();
                Object value = convert((Element) child);
                Object existing = json.opt(name);
                if (existing instanceof JSONArray) {
                    ((JSONArray) existing).put(value);
                } else if (existing != null) {
                    JSONArray array = new JSONArray();
                    array.put(existing);
                    array.put(value);
                    json.put(name, array);
                } else {
                    json.put(name, value);
                }
            } else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(child.getNodeValue());
            }
        }
        return text.toString().trim();
    }

    private static Object convert(Element element) throws Exception {
        JSONObject json = new JSONObject();
        String text = fill(json, element);
        if (json.length() == 0) {
            return coerce(text);
        }
        if (text.length() > 0) {
            json.put("content", text);
        }
        return json;
    }

    private static Object coerce(String text) {
        if (text.equals("true") || text.equals("false")) {
            return Boolean.valueOf(text);
        }
        if (text.matches("-?(0|[1-9][0-9]{0,17})")) {
            return Long.valueOf(text);
        }
        return text;
    }
}
