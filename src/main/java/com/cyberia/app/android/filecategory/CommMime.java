/*
 * Holds the MIME type lists that Gson reads from asset JSON. FileCategoryPlugin builds all and
 * docAll itself from the category lists and reads doc subtypes through docMime.
 */
package com.cyberia.app.android.filecategory;

import java.util.List;

public class CommMime {
    List<String> all;
    List<String> image;
    List<String> video;
    List<String> doc;
    List<String> audio;
    List<String> other;
    List<String> path;
    DocMime docMime;
    List<String> docAll;
    public static class DocMime{
        List<String> word;
        List<String> pdf;
        List<String> ppt;
        List<String> excel;
        List<String> other;
    }
}
