/*
 * Reads the XML files of an unpacked ePub with Android's pull parser. parseReplicaMap builds an
 * EPub holding a name and a list of pages, each page listing the ePubTarget of its groups.
 * parseSection builds a Section with its name and article previews, and parseArticleImages
 * collects image sources from one file. Helpers such as readText and skipTag leave the parser on
 * an element's end tag so the calling loop can resume. Most errors are logged, and each parse
 * keeps whatever it had gathered.
 */
package com.dorvavo.epubreader.core;

import android.util.Xml;

import com.dorvavo.epubreader.model.EPub;
import com.dorvavo.epubreader.model.EpubArticle;
import com.dorvavo.epubreader.model.MapPage;
import com.dorvavo.epubreader.model.Section;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ReplicaMapParser {

    public static final String TAG_TITLE = "Title";
    public static final String TAG_PAGES = "Pages";
    public static final String TAG_PAGE = "Page";
    public static final String ATTR_PAGE_NUM = "pageNum";
    public static final String TAG_GROUP = "Group";
    public static final String ATTR_EPUB_TARGET = "ePubTarget";

    private static final String TAG_REPLICA_MAP = "ReplicaMap";
    private static final String TAG_HTML = "html";
    private static final String TAG_BODY = "body";
    private static final String TAG_IMG = "img";
    private static final String ATTR_SRC = "src";

    /**
     * Passed to require, which skips the namespace check when given null. Namespace processing is
     * switched off, so names are matched plainly.
     */
    private static final String NAMESPACE = null;

    /**
     * The root element must be ReplicaMap. Each child is handled in its own try, so a bad Title or
     * Pages element is logged and the next child is read. With no Pages element, the EPub gets an
     * empty page list. A file that cannot be opened throws FileNotFoundException before the try.
     */
    public EPub parseReplicaMap(File contentsPage) throws XmlPullParserException, IOException {
        EPub epub = new EPub();
        ArrayList<MapPage> pages = new ArrayList<MapPage>();

        XmlPullParser parser = Xml.newPullParser();
        InputStream in = new FileInputStream(contentsPage);

        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, NAMESPACE, TAG_REPLICA_MAP );
            // Child handlers end on the child's own end tag, so the END_TAG that stops this loop
            // is normally the root's.
            while (parser.next() != XmlPullParser.END_TAG) {
                try {
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }
                    String name = parser.getName();
                    if (name.equals(TAG_TITLE)) {
                        epub.setName(readText(parser));
                    } else if (name.equals(TAG_PAGES)) {
                        pages = parsePages(parser);
                    } else {
                        skipTag(parser);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        } finally {
            in.close();
        }
        epub.setMapPages(pages);
        return epub;

    }

    /**
     * Walks the whole file to END_DOCUMENT and adds the src of every img tag at any depth, in
     * document order. An img without src adds null, and a file without images gives an empty list.
     */
    public ArrayList<String> parseArticleImages(File articleFile) throws XmlPullParserException, IOException {
        ArrayList<String> ePubImages = new ArrayList<String>();
        XmlPullParser parser = Xml.newPullParser();
        InputStream in = new FileInputStream(articleFile);

        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            parser.nextTag();
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                try {
                    if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals(TAG_IMG)) {
                        // get the link to the image which is tagged against this article
                        String imgFilename = getAttribute(parser, ATTR_SRC);
                        ePubImages.add(imgFilename);
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        } finally {
            in.close();
        }
        return ePubImages;
    }

    /**
     * When parsePage throws, for instance on a bad pageNum, the exception is logged and that page
     * is left out while the loop moves on to the next sibling.
     */
    private ArrayList<MapPage> parsePages(XmlPullParser parser) throws XmlPullParserException, IOException {

        ArrayList<MapPage> pages = new ArrayList<MapPage>();

        parser.require(XmlPullParser.START_TAG, NAMESPACE, TAG_PAGES);
        while (parser.next() != XmlPullParser.END_TAG) {
            try {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if (name.equals(TAG_PAGE)) {
                    pages.add(parsePage(parser));
                } else {
                    skipTag(parser);
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        return pages;
    }

    private MapPage parsePage(XmlPullParser parser) throws XmlPullParserException, IOException {

        parser.require(XmlPullParser.START_TAG, NAMESPACE, TAG_PAGE);
        int pageNumber;
        try {
            // Integer.valueOf throws NumberFormatException both for text like "abc" and for a
            // missing attribute (null). Skipping to the end tag before rethrowing leaves the
            // parser where parsePages expects it.
            pageNumber = Integer.valueOf(parser.getAttributeValue(null, ATTR_PAGE_NUM));
        } catch (NumberFormatException e) {
            skipTag(parser);
            throw e;
        }
        // Stays null for a page with no Group children, so MapPage receives null rather than an
        // empty list.
        ArrayList<String> articles = null;

        while (parser.next() != XmlPullParser.END_TAG) {
            try {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if (name.equals(TAG_GROUP)) {
                    // One entry per Group, in order. For example, groups with ePubTarget a.xhtml
                    // and b.xhtml give [a.xhtml, b.xhtml], and a Group without the attribute adds
                    // null.
                    String articleId = parseGroup(parser);
                    if (articles == null)
                        articles = new ArrayList<String>();
                    articles.add(articleId);
                } else {
                    skipTag(parser);
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        return new MapPage(pageNumber, articles);
    }

    private String parseGroup(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, TAG_GROUP);
        // The target is read while the parser is still on the Group start tag, where the
        // attributes are available. Nested elements, nested Groups included, are then skipped and
        // add nothing.
        String articleName = parser.getAttributeValue(null, ATTR_EPUB_TARGET);
        while (parser.next() != XmlPullParser.END_TAG) {
            try {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if (name.equals(TAG_GROUP)) {
                    skipTag(parser);
                } else {
                    skipTag(parser);
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        return articleName;
    }

    /**
     * The root element must be html, and the whole document is scanned. A div with class
     * sectionName sets the section name, and a div whose id starts with preview_ starts an
     * article. Each article copies the section's name at the moment it is parsed. Failures are
     * logged, and the Section gathered so far is returned rather than null.
     */
    public Section parseSection(File sectionFile){
        Section section = new Section();
        try {
            XmlPullParser parser = Xml.newPullParser();
            InputStream in = new FileInputStream(sectionFile);

            try {
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(in, null);
                parser.nextTag();
                parser.require(XmlPullParser.START_TAG, NAMESPACE, TAG_HTML);
                while (parser.next() != XmlPullParser.END_DOCUMENT) {
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }
                    if (parser.getName().equals("div")) {
                        String classContents = parser.getAttributeValue(null, "class");
                        String idContents = parser.getAttributeValue(null, "id");
                        if (classContents != null && classContents.equals("sectionName")) {
                            section.setName(readText(parser));
                        } else if (idContents != null && idContents.startsWith("preview_")) {
                            // parseArticle advances this same parser, so the scan resumes after
                            // the sectionArticleBody element rather than inside the preview.
                            EpubArticle article = parseArticle(parser, section.getName());
                            if(article != null)
                                section.addArticle(article);
                        }
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            } finally {
                in.close();
            }

        } catch (Exception e){
            e.printStackTrace();
        }

        return section;
    }

    /**
     * Reads the elements that follow the preview div, matching on their class: image src, link
     * href and headline text. The sectionArticleBody text is stored as the byline and ends the
     * read. Without a body element it reads to the end of the document. It always returns an
     * article, whose fields may be unset.
     */
    private EpubArticle parseArticle(XmlPullParser parser, String sectionName){
        EpubArticle article = new EpubArticle();
        article.setSectionName(sectionName);
        try {
            while (parser.next() != XmlPullParser.END_DOCUMENT) {

                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String classContents = parser.getAttributeValue(null, "class");
                    // Tags without a class give null here and are passed over.
                    if (classContents == null) {
                        continue;
                    }
                    if (classContents.equals("sectionArticleImage")) {
                        article.setImageLink(getAttribute(parser, "src"));
                    } else if (classContents.equals("sectionArticleLink")) {
                        article.setFileName(getAttribute(parser, "href"));
                    } else if (classContents.equals("sectionArticleHeadline")) {
                        article.setHeadline(readText(parser));
                    } else if (classContents.equals("sectionArticleBody")) {
                        article.setByline(readText(parser));
                        break;
                    }
                }
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }
        return article;
    }

    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Called on the start tag of <Headline>Spring issue</Headline>, it returns Spring issue
        // and leaves the parser on the end tag. When the next event is not text, as in an empty
        // element, it returns "" and the parser stays on that event.
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    private String getAttribute(XmlPullParser parser, String attribute) throws IOException, XmlPullParserException {
        return parser.getAttributeValue(null, attribute);
    }

    private void skipTag(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Must start on a start tag. depth counts open elements: for <a><b/></a> it goes to 2 on
        // <b>, 1 on </b> and 0 on </a>, leaving the parser on </a>.
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
