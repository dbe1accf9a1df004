package com.ralsaren.android;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Plays the device's SAX parser, which is namespace aware by default (the JDK's is not), so that
 * androidsvg reads the SVG assets here as on a phone. Chosen by the javax.xml.parsers.SAXParserFactory
 * property in surefire's argLine.
 */
public class NamespaceAwareSaxParserFactory extends SAXParserFactory {
    /**
     * newDefaultInstance ignores the javax.xml.parsers.SAXParserFactory property. newInstance
     * would pick this class again and recurse.
     */
    private final SAXParserFactory mDelegate = SAXParserFactory.newDefaultInstance();

    public NamespaceAwareSaxParserFactory() {
        // The superclass starts this flag false.
        setNamespaceAware(true);
    }

    @Override
    public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
        // The setters only change this factory's own flags, so they are copied to the delegate on
        // every call.
        mDelegate.setNamespaceAware(isNamespaceAware());
        mDelegate.setValidating(isValidating());
        return mDelegate.newSAXParser();
    }

    @Override
    public void setFeature(String name, boolean value)
            throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        // Features are stored on the delegate and reach every parser it makes later.
        mDelegate.setFeature(name, value);
    }

    @Override
    public boolean getFeature(String name)
            throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        return mDelegate.getFeature(name);
    }
}
