/*
 * Checks ReplicaMapParser by writing small XML documents to temporary files and reading back the
 * EPub it builds. One case covers how pages map to article files, and the other covers a document
 * whose root is not ReplicaMap.
 */
package com.dorvavo.epubreader.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorvavo.epubreader.model.EPub;
import com.dorvavo.epubreader.model.MapPage;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReplicaMapParserTest {

    /**
     * parseReplicaMap takes a File, so each call writes the string as UTF-8 to a new temporary
     * file first.
     */
    private EPub parse(String xml) throws Exception {
        File f = File.createTempFile("replica", ".xml");
        Files.write(f.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return new ReplicaMapParser().parseReplicaMap(f);
    }

    @Test
    public void mapsPagesToArticlesAndDropsPagesWithoutNumber() throws Exception {
        // The title becomes the EPub name and the unknown Other element is skipped. The Group
        // nested inside a1 is not listed as an article. The page without pageNum is dropped, and
        // page 3, which has no groups, is still kept.
        EPub epub = parse("<ReplicaMap><Title>Spring</Title><Other/><Pages>"
                + "<Page pageNum=\"2\"><Group ePubTarget=\"a1.xhtml\"><Group ePubTarget=\"inner.xhtml\"/></Group>"
                + "<Group ePubTarget=\"a2.xhtml\"/></Page>"
                + "<Page><Group ePubTarget=\"lost.xhtml\"/></Page>"
                + "<Page pageNum=\"3\"/></Pages></ReplicaMap>");
        assertEquals("Spring", epub.getName());
        // Two pages rather than three, because the page with no pageNum is discarded.
        assertEquals(2, epub.getMapPages().size());
        MapPage first = epub.getMapPages().get(0);
        assertEquals(2, first.getPageNumber());
        assertEquals(Arrays.asList("a1.xhtml", "a2.xhtml"), first.getArticleNames());
        assertEquals(3, epub.getMapPages().get(1).getPageNumber());
        // A page with no Group elements yields null article names, not an empty list.
        assertNull(epub.getMapPages().get(1).getArticleNames());
    }

    @Test
    public void otherRootGivesEmptyPageList() throws Exception {
        assertTrue(parse("<html><body/></html>").getMapPages().isEmpty());
    }
}
