/*
 * The knowledge base: the articles of one folder, starting at the root; an article that holds
 * others opens as a folder and back returns to its parent. Any other article is shown in
 * ViewArticleFragment; its file opens once downloaded, and until then a tap asks for the download,
 * which the next sync fetches.
 */
package in.dorsanex.effortplus;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;

import in.dorsanex.effortplus.dao.ArticleDao;
import in.dorsanex.effortplus.model.Article;
import in.dorsanex.siemens.R;

/**
 * reload() re-runs the folder query and hides the details pane; the class hands itself as the
 * Reloadable to the drawer fragment below.
 */
public class ArticlesActivity extends BaseActivity implements Reloadable {

    private ArticleDao articleDao;
    private SimpleCursorAdapter adapter;
    /**
     * Id of the folder whose children are listed. It starts at the root id, a tap on a folder row
     * moves it down, and back moves it to the parent.
     */
    private long folderId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        articleDao = ArticleDao.getInstance(getApplicationContext());
        folderId = articleDao.getRootId();
        setContentView(R.layout.activity_articles);
        String title = getIntent().hasExtra("title") ? getIntent().getStringExtra("title") : "Knowledge base";
        showToolbar(title);
        ListView listView = findViewById(android.R.id.list);
        TextView emptyView = findViewById(android.R.id.empty);
        emptyView.setText("No articles");
        listView.setEmptyView(emptyView);
        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
                new String[]{"title", "description"}, new int[]{android.R.id.text1, android.R.id.text2}, 0);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor cursor = adapter.getCursor();
                // Column 3 is the live-child count from reload's query (0 _id, 1 title, 2
                // description, 3 children). A row with one or more children opens as a folder. A
                // row with none opens its details. The id is the row's _id, which the cursor
                // adapter reads as the item id.
                if (cursor.moveToPosition(position) && cursor.getInt(3) > 0) {
                    folderId = id;
                    reload();
                } else {
                    showArticle(articleDao.getById(id));
                }
            }
        });
        ((DrawerFragment) getSupportFragmentManager().findFragmentById(R.id.drawerFragment)).configure(8, title, null, this);
        // The adapter was built with a null cursor, so the list stays empty until this first
        // query.
        reload();
    }

    @Override
    public void reload() {
        // Hiding the details pane on every reload stops an article from the previous folder from
        // staying on screen.
        getSupportFragmentManager().beginTransaction()
                .hide(getSupportFragmentManager().findFragmentById(R.id.viewArticleFragment)).commit();
        // The children count skips deleted children. "children = 0" is 0 for folders and 1 for
        // plain articles, so folders sort first and each group sorts by title. For example, a row
        // with 3 children sorts before a row with none.
        Cursor cursor = DatabaseManager.getInstance(getApplicationContext()).getDatabase().rawQuery(
                "SELECT a._id, a.title, a.description, (SELECT COUNT(*) FROM articles c WHERE c.parent_id = a._id"
                        + " AND c.deleted = 'false') AS children FROM articles a WHERE a.parent_id = ? AND a.deleted = 'false'"
                        + " ORDER BY children = 0, a.title", new String[]{String.valueOf(folderId)});
        // swapCursor hands back the previous cursor without closing it, so it is closed here. The
        // first call returns null.
        Cursor old = adapter.swapCursor(cursor);
        if (old != null) {
            old.close();
        }
    }

    private void showArticle(final Article article) {
        // Rows are added straight into the fragment's root view. They are cleared first so that
        // showing another article does not stack its rows under the last one.
        ViewGroup details = (ViewGroup) getSupportFragmentManager().findFragmentById(R.id.viewArticleFragment).getView();
        details.removeAllViews();
        addDetailRow(details, "Title", article.getTitle());
        addDetailRow(details, "Description", article.getDescription());
        addDetailRow(details, "Created by", article.getCreatedByName());
        if (article.getRemoteModificationTime() != null) {
            addDetailRow(details, "Modified", AppUtils.getDateTimeFormat(getApplicationContext()).format(article.getRemoteModificationTime()));
        }
        // A local path means the file can be opened. Without one, the label depends on
        // downloadRequested: TRUE means queued, and false or null means not yet asked.
        // Boolean.TRUE.equals treats null as false.
        View fileRow = addDetailRow(details, "File", TextUtils.isEmpty(article.getLocalMediaPath())
                ? (Boolean.TRUE.equals(article.getDownloadRequested()) ? "Download in queue" : "Tap to download")
                : "Tap to open");
        // The tap handler is set only when the article has a media id and a row was returned.
        if (fileRow != null && article.getMediaId() != null) {
            fileRow.setOnClickListener(v -> openFile(article));
        }
        getSupportFragmentManager().beginTransaction()
                .show(getSupportFragmentManager().findFragmentById(R.id.viewArticleFragment)).commit();
    }

    private void openFile(Article article) {
        // With no local copy, the request is saved before the sync starts. The article is then
        // redrawn, so its label reads "Download in queue".
        if (TextUtils.isEmpty(article.getLocalMediaPath())) {
            article.setDownloadRequested(true);
            articleDao.update(article);
            AppUtils.startSync(getApplicationContext(), "ArticlesActivity");
            Toast.makeText(this, "The file will be downloaded with the next sync", Toast.LENGTH_SHORT).show();
            showArticle(article);
            return;
        }
        Intent view = new Intent(Intent.ACTION_VIEW);
        // The authority must match a provider declared for the app. getUriForFile throws
        // IllegalArgumentException for a file outside that provider's paths.
        view.setDataAndType(FileProvider.getUriForFile(this, "in.dorsanex.siemens.fileprovider",
                new File(article.getLocalMediaPath())), article.getMimeType());
        // This lets the app chosen to view the file read the content URI.
        view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(view, article.getTitle()));
    }

    @Override
    public void onBackPressed() {
        // At the root, and when the parent id is null or 0, back leaves the activity. For example,
        // a folder whose parent is 0 exits rather than reloading.
        Long parentId = folderId == articleDao.getRootId() ? null : articleDao.getParentId(folderId);
        if (parentId != null && parentId != 0L) {
            folderId = parentId;
            reload();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // swapCursor does not close what it returns, so the last cursor is closed here.
        Cursor cursor = adapter.swapCursor(null);
        if (cursor != null) {
            cursor.close();
        }
        super.onDestroy();
    }
}
