package com.garralin.cloudquery.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the maker's XmlUtil (not served by any registry): turns an XML document into a
 * fastjson object the way MainService reads it. Attributes become "@name" keys, child elements go
 * under their local names (no namespace prefix), a repeated child becomes an array, a child with
 * only text becomes its text. A root without child elements gives {rootName: text}.
 */
public class XmlUtil {

    public static JSONObject xml2Json(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element root = factory.newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        Object value = toValue(root);
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        JSONObject result = new JSONObject();
        result.put(root.getLocalName(), value);
        return result;
    }

    private static Object toValue(Element element) {
        JSONObject json = new JSONObject(true);
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            json.put("@" + attribute.getNodeName(), attribute.getNodeValue());
        }
        boolean hasChild = false;
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (!(children.item(i) instanceof Element)) {
                continue;
            }
            hasChild = true;
            Element child = (Element) children.item(i);
            String name = child.getLocalName();
            Object value = toValue(child);
            Object old = json.get(name);
            if (old instanceof JSONArray) {
                ((JSONArray) old).add(value);
            } else if (old != null) {
                JSONArray array = new JSONArray();
                array.add(old);
                array.add(value);
                json.put(name, array);
            } else {
                json.put(name, value);
            }
        }
        return hasChild ? json : element.getTextContent().trim();
    }
}
