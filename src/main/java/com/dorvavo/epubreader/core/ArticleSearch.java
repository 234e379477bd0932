package com.dorvavo.epubreader.core;

import android.text.Html;

import com.dorvavo.epubreader.model.EPub;
import com.dorvavo.epubreader.model.EpubArticle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ArticleSearch {

    private static final int TITLE_MATCH_SCORE = 50;
    private static final int TITLE_PHRASE_SCORE = 1000; // bonus for a matching title WITH a space in it (full search term match)
    private static final int BODY_MATCH_SCORE = 5;
    private static final int BODY_PHRASE_SCORE = 500; // bonus for a matching body WITH a space in it (full search term match)


    public static ArrayList<EpubArticle> searchArticles(EPub ePub, String searchTerm, String ePubLocation){
        // hash map of occurrences

        HashMap<EpubArticle, Integer> hits = new HashMap<EpubArticle, Integer>();

        // first, search by individual words instead of terms/phrases
        searchTerm = searchTerm.toLowerCase();
        // Consecutive spaces give empty words; quoting an empty word makes a regex of two word
        // boundaries, which still matches text.
        String[] spaceSearch = searchTerm.split(" ");
        for (String s : spaceSearch) {
            if (s.isEmpty()) {
                continue;
            }
            // now iterate over articles
            for(EpubArticle article : ePub.getAllArticles()){
                String articleBodyHtml = TextHelper.getArticleHtml(ePubLocation, article);

                // lower case to ignore case
                articleBodyHtml = articleBodyHtml.toLowerCase();

                // convert to plain text
                String articleBodyText = Html.fromHtml(articleBodyHtml).toString();

                // keep track of number of matches - headline/body
                int hitScore = 0;
                String regex = "\\b" + Pattern.quote(s) + "\\b"; // word boundaries

                // compare to title of article
                if(Pattern.compile(regex).matcher(article.getHeadline().toLowerCase()).find()){
                    hitScore += TITLE_MATCH_SCORE;
                }
                // compare to body of article
                Pattern pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(articleBodyText);

                while(matcher.find()){
                    hitScore += BODY_MATCH_SCORE;
                }

                // Scores from each word add up per article, e.g. a word in the headline plus two
                // body hits gives 50 + 5 + 5 = 60.
                if(hitScore > 0) {
                    if (hits.containsKey(article)) {
                        // increment our matches for this article
                        int currentHits = hits.get(article);
                        hits.put(article, currentHits + hitScore);
                    } else {
                        // we're counting a brand new match for this article
                        hits.put(article, hitScore);
                    }
                }
            }
        }

        // second, search for the whole phrase when it has more than one word, weighted far higher
        if(searchTerm.contains(" ")){
            // now iterate over articles
            for (EpubArticle article : ePub.getAllArticles()) {
                String articleBodyHtml = TextHelper.getArticleHtml(ePubLocation, article);

                // lower case to ignore case
                articleBodyHtml = articleBodyHtml.toLowerCase();

                // convert to plain text
                String articleBodyText = Html.fromHtml(articleBodyHtml).toString();

                // keep track of number of matches - headline/body

                int hitScore = 0;

                // compare to title of article
                if(article.getHeadline().toLowerCase().contains(searchTerm)){
                    hitScore += TITLE_PHRASE_SCORE;
                }

                // compare to body of article
                int stop = 0;
                int start = 0;
                while(stop != -1){
                    stop = articleBodyText.indexOf(searchTerm, start);
                    if(stop != -1){
                        hitScore += BODY_PHRASE_SCORE;
                        // Moving past the whole match counts only non-overlapping occurrences.
                        start = stop + searchTerm.length();
                    }
                }
                if(hitScore > 0) {
                    if (hits.containsKey(article)) {
                        // increment our matches for this article
                        int currentHits = hits.get(article);
                        hits.put(article, currentHits + hitScore);
                    } else {
                        // we're counting a brand new match for this article
                        hits.put(article, hitScore);
                    }
                }
            }
        }

        ArrayList<EpubArticle> hitsArrayList = new ArrayList<EpubArticle>();
        // Sorted lowest score first; the reverse below puts the best match first.
        Map<EpubArticle, Integer> m = sortMapByValue(hits);

        for(EpubArticle key : m.keySet()){
            hitsArrayList.add(key);
        }

        // reverse it so higher numbers come first
        Collections.reverse(hitsArrayList);

        return hitsArrayList;
    }

    /**
     * Sorts a map's entries by value, lowest first, into a new ordered map.
     */
    public static <K extends Comparable,V extends Comparable> Map<K,V> sortMapByValue(Map<K,V> map){
        List<Map.Entry<K,V>> entries = new LinkedList<Map.Entry<K,V>>(map.entrySet());

        Collections.sort(entries, new Comparator<Map.Entry<K,V>>() {
            @Override
            public int compare(Map.Entry<K,V> o1, Map.Entry<K,V> o2) {
                return o1.getValue().compareTo(o2.getValue());
            }
        });

        //LinkedHashMap will keep the keys in the order they are inserted
        //which is currently sorted on natural ordering
        Map<K,V> sortedMap = new LinkedHashMap<K,V>();

        for(Map.Entry<K,V> entry: entries){
            sortedMap.put(entry.getKey(), entry.getValue());
        }

        return sortedMap;
    }
}
