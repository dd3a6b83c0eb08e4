/*
 * Holds one parsed configuration document in m_Document and reads and writes it through DOM. Load
 * must run first, since every other method reads m_Document. SktConfigurationStore feeds Load the
 * file's text and writes back what save produces. readDataEditingProfile finds a Profile element
 * by its Value attribute, turns its child elements into trigger settings of an
 * SktDataEditingProfile and hands the Operation template to that profile's parser. Each setting is
 * read from an element's Value attribute, never from element text.
 */
package com.BelvoMex.ScanAPICore;

import com.BelvoMex.ScanAPI.SktScanErrors;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * The ScanAPI configuration document. Its DataEditing section holds the CurrentProfile and the
 * Profile entries, each with its Trigger and its Operation template.
 */
public class SktConfigXml {
    private Document m_Document;

    /**
     * Parses only the first length characters of content. A null content, a length past its end or
     * malformed XML all land in the catch and give INVALID_FORMAT, and the previous document stays
     * in place.
     */
    public long Load(String content, int length) {
        try {
            m_Document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(content.substring(0, length))));
            return SktScanErrors.NO_ERROR;
        } catch (Exception e) {
            return SktScanErrors.INVALID_FORMAT;
        }
    }

    public long save(String[] content) {
        try {
            StringWriter writer = new StringWriter();
            TransformerFactory.newInstance().newTransformer()
                    .transform(new DOMSource(m_Document), new StreamResult(writer));
            // The caller receives the text through the one-element array, so content must have at
            // least one slot.
            content[0] = writer.toString();
            return SktScanErrors.NO_ERROR;
        } catch (Exception e) {
            return SktScanErrors.INVALID_FORMAT;
        }
    }

    public String getCurrentProfile() {
        return getValue(m_Document.getDocumentElement(), "CurrentProfile");
    }

    public long setCurrentProfile(String profileName) {
        // Searches the whole document, so the first CurrentProfile at any depth is the one
        // rewritten.
        NodeList nodes = m_Document.getElementsByTagName("CurrentProfile");
        if (nodes.getLength() == 0)
            return SktScanErrors.NOT_FOUND;
        ((Element) nodes.item(0)).setAttribute("Value", profileName);
        return SktScanErrors.NO_ERROR;
    }

    /** Reads the named profile into profile; an empty name leaves profile without a template. */
    public long readDataEditingProfile(String profileName, SktDataEditingProfile profile) {
        if (profileName.length() == 0)
            return SktScanErrors.NO_ERROR;
        NodeList profiles = m_Document.getElementsByTagName("Profile");
        for (int i = 0; i < profiles.getLength(); i++) {
            Element element = (Element) profiles.item(i);
            if (!profileName.equals(element.getAttribute("Value")))
                continue;
            NodeList symbologies = element.getElementsByTagName("Symbology");
            int[] symbologyId = new int[1];
            for (int j = 0; j < symbologies.getLength(); j++) {
                // Asks EnumSymbology for index 0, the first name of this Value's ';'-separated
                // list. An unknown name stops the read with its error, and the symbologies before
                // it are already added.
                long nResult = SktScanAPI.EnumSymbology(0, ((Element) symbologies.item(j)).getAttribute("Value"), symbologyId);
                if (!SktScanErrors.SKTSUCCESS(nResult))
                    return nResult;
                profile.addTriggerSymbology(symbologyId[0]);
            }
            // A missing or non-numeric MinLength or MaxLength reads as -1 through readNumber,
            // which the trigger check treats as no limit.
            profile.writeTriggerMinimumSize(SktOperation.readNumber(getValue(element, "MinLength")));
            profile.writeTriggerMaximumSize(SktOperation.readNumber(getValue(element, "MaxLength")));
            profile.writeTriggerStartsWith(getValue(element, "StartsWith"));
            profile.writeTriggerEndsWith(getValue(element, "EndsWith"));
            profile.writeTriggerContains(getValue(element, "Contains"));
            // A missing Operation gives an empty template, which parse rejects with
            // INVALID_PARAMETER.
            return profile.parse(getValue(element, "Operation"));
        }
        return SktScanErrors.NOT_FOUND;
    }

    /** The Value of the first element of that name under parent, empty when there is none. */
    private static String getValue(Element parent, String name) {
        NodeList nodes = parent.getElementsByTagName(name);
        return nodes.getLength() == 0 ? "" : ((Element) nodes.item(0)).getAttribute("Value");
    }
}
