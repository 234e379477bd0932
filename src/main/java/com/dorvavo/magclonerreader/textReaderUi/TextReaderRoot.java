/*
 * Lists the titles of the cached articles for the issue in the "id" extra, read from
 * ArticleDatabase. A tap starts TextReaderActivity with just that article. The database is opened
 * and closed around the one read, and the loaded list is kept for the click handler.
 */
package com.dorvavo.magclonerreader.textReaderUi;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dorvavo.magclonerreader.R;
import com.dorvavo.magclonerreader.datamodel.v5.Article;
import com.dorvavo.magclonerreader.ui.BaseActivity;

import java.util.ArrayList;

/**
 * Lists the cached text mode articles of the issue in the "id" extra; a tap opens the article in
 * TextReaderActivity.
 */
public class TextReaderRoot extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.text_reader_root);
        setUpToolbar();
        // Issue 0 is used when the extra is missing.
        final int issueId = getIntent().getIntExtra("id", 0);

        ArticleDatabase db = new ArticleDatabase(this);
        db.open();
        final ArrayList<Article> articles = db.getArticles(issueId);
        db.close();

        ArrayList<String> titles = new ArrayList<>();
        for (Article article : articles) {
            titles.add(article.Title);
        }
        ListView list = (ListView) findViewById(R.id.text_reader_article_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A one-element list is passed, so the reader shows only the tapped article.
                ArrayList<Article> selected = new ArrayList<>();
                selected.add(articles.get(position));
                Intent intent = new Intent(TextReaderRoot.this, TextReaderActivity.class);
                intent.putParcelableArrayListExtra("article", selected);
                intent.putExtra("id", issueId);
                startActivity(intent);
            }
        });
    }
}
