/*
 * Decides whether the running device appears in a device list shipped as cellphone-infos.xml.
 * isDeviceListed builds a PhoneInfo from Build.MODEL and Build.BRAND, then loadPhoneInfos copies
 * the XML from the app assets, or failing that from a classpath /assets/ resource, into the app's
 * files directory. The copy is parsed with a SAX handler into PhoneInfo entries and membership is
 * checked through PhoneInfo.equals. Any load or parse failure yields an empty list, so the answer
 * is then false.
 */
package com.mividex.support;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Checks whether the current device is listed in the bundled cellphone-infos.xml.
 */
public class PhoneWhitelist {


    private static final String FILE_NAME = "cellphone-infos.xml";
    private static final String TAG = PhoneWhitelist.class.getSimpleName();

    public static class PhoneInfo {
        public String model = "";
        public String brand = "";
        public boolean bottomHeadset = false;

        /**
         * Brands match ignoring case, both upper-cased with the English locale so the result does
         * not depend on the device locale, while models must match exactly; bottomHeadset is not
         * compared.
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof PhoneInfo) {
                PhoneInfo moduleInfo = (PhoneInfo) o;
                return moduleInfo.brand.toUpperCase(Locale.ENGLISH).equals(brand.toUpperCase(Locale.ENGLISH))
                        && moduleInfo.model.equals(model);
            }
            return false;
        }
    }

    public static class PhoneInfoParser {
        /**
         * Returns one PhoneInfo per item element in document order; parser errors propagate to the
         * caller.
         */
        public List<PhoneInfo> parse(InputStream inStream) throws Exception {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // the list needs no external entities
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception e) {
                // parser does not know these features; keep its defaults
            }
            SAXParser parser = factory.newSAXParser();
            XmlHandler handler = new XmlHandler();
            parser.parse(inStream, handler);

            return handler.getPhoneInfos();
        }

        /**
         * The list is created in startDocument, so getPhoneInfos returns null until a parse has
         * started.
         */
        private class XmlHandler extends DefaultHandler {
            private List<PhoneInfo> phoneInfos;

            public List<PhoneInfo> getPhoneInfos() {
                return phoneInfos;
            }

            /**
             * Text content and element ends carry nothing used here; entries come only from item
             * attributes.
             */
            @SuppressWarnings("unused")
            @Override
            public void characters(char[] ch, int start, int length) throws SAXException {
                super.characters(ch, start, length);
            }

            @SuppressWarnings("unused")
            @Override
            public void endElement(String uri, String localName, String qName) throws SAXException {
                super.endElement(uri, localName, qName);
            }

            @Override
            public void startDocument() throws SAXException {
                super.startDocument();
                phoneInfos = new ArrayList<PhoneWhitelist.PhoneInfo>();
            }

            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                super.startElement(uri, localName, qName, attributes);
                // Checking both names works whether or not the parser is namespace-aware, since a
                // parser that is not may leave localName empty.
                if ("item".equals(localName) || "item".equals(qName)) {
                    PhoneInfo ms = new PhoneInfo();
                    // Every item needs a headset attribute, as getValue returns null when it is
                    // absent; headset="bottom" gives true and any other value false.
                    ms.bottomHeadset = attributes.getValue("headset").equals("bottom");
                    ms.model = attributes.getValue("model");
                    ms.brand = attributes.getValue("brand");
                    phoneInfos.add(ms);
                }
            }
        }
    }


    /**
     * Only brand and model are filled; bottomHeadset stays false, which equals ignores anyway.
     */
    private static PhoneInfo buildCurrentPhoneInfo(Context context) {
        PhoneInfo phoneInfo = new PhoneInfo();
        phoneInfo.model = android.os.Build.MODEL;
        phoneInfo.brand = android.os.Build.BRAND;
        return phoneInfo;
    }

    /**
     * The bundled file is copied over the files-directory copy on every call before it is read; if
     * no source can be copied the result is an empty list.
     */
    private static List<PhoneInfo> loadPhoneInfos(Context context, String fileName) {
        List<PhoneInfo> phoneInfos;

        if (!copyConfigFromAssets(context, fileName)) {
            return new ArrayList<>();
        }
        File file = new File(getFilePath(context, fileName));
        if (file.exists() || copyConfigFromAssets(context, fileName)) {
            try {
                FileInputStream inputStream = new FileInputStream(file);
                phoneInfos = new PhoneInfoParser().parse(inputStream);
                return phoneInfos;
            } catch (Exception e) {
                Logger.warn(TAG, e.getLocalizedMessage());
                return new ArrayList<>();
            }
        }
        return new ArrayList<>();
    }

    /**
     * Needs LibraryLoader to hold a context; without one the answer is false.
     */
    public static boolean isDeviceListed() {
        Context context = LibraryLoader.getContext();
        if (context == null) {
            Logger.warn(TAG, "can not get application context, default not toggle");
            return false;
        }

        final PhoneInfo curPhoneInfo = buildCurrentPhoneInfo(context);
        List<PhoneInfo> phoneInfos = loadPhoneInfos(context, FILE_NAME);
        // contains relies on PhoneInfo.equals, e.g. a device with brand "abc" matches an item with
        // brand "ABC" and the same model.
        return phoneInfos.contains(curPhoneInfo);
    }

    /**
     * Copies in 1024-byte chunks until read returns -1; an IOException during the copy is logged
     * and both streams are still closed afterwards.
     */
    private static void copyStream(InputStream inputStream, String filePath) throws IOException {
        File file = new File(filePath);
        FileOutputStream fileOutputStream = new FileOutputStream(file);

        byte[] buffer = new byte[1024];
        int length = 0;

        try {
            while ((length = inputStream.read(buffer)) != -1) {
                fileOutputStream.write(buffer, 0, length);
            }
        } catch (IOException e) {
            Logger.warn(TAG, e.getLocalizedMessage());
        }

        inputStream.close();
        fileOutputStream.close();
    }

    private static String getFilePath(Context context, String fileName) {
        // The target is the file name inside the app's private files directory.
        return context.getFilesDir() + File.separator + fileName;
    }

    /**
     * Tries the AssetManager first, then the class-loader resource /assets/<name>; returns true as
     * soon as one copy finishes and false if neither source can be opened and copied.
     */
    private static boolean copyConfigFromAssets(Context context, String fileName) {
        String toAbsPath = getFilePath(context, fileName);
        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open(fileName);
            copyStream(inputStream, toAbsPath);
            Logger.info(TAG, fileName + " load from assets mgr success");
            return true;
        } catch (Exception e) {
            Logger.info(TAG, fileName + " load from assets mgr error");
        }

        inputStream = null;
        try {
            String assetsPath = File.separator + "assets" + File.separator + fileName;
            inputStream = LibraryLoader.class.getResourceAsStream(assetsPath);
            if (null != inputStream) {
                copyStream(inputStream, toAbsPath);
                Logger.info(TAG, fileName + " load from /assets/ success");
                return true;
            } else {
                Logger.info(TAG, fileName + " load from /assets/ error");
            }
        } catch (Exception e) {
            Logger.info(TAG, fileName + " load from /assets/ error");
        }
        return false;
    }

}
