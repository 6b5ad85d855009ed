/*
 * Search screen that queries the local database for tasks, comments, projects and employees whose
 * searchable text contains the entered string. Both the field and the button call search(), which
 * rejects empty input and reloads only when the text has changed. The request methods hand each
 * table's results to the base class.
 */
package ru.ixrerel.activities;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.ixrerel.R;
import ru.ixrerel.helpers.KeyboardHelper;
import ru.ixrerel.helpers.ViewsHelper;
import ru.ixrerel.model.Comment;
import ru.ixrerel.model.Employee;
import ru.ixrerel.model.Project;
import ru.ixrerel.model.Task;
import ru.ixrerel.widgets.SearchPopUp;

public class SearchResultsActivity extends BaseMultiplyActivity {

	private EditText searchText;

	public static void intentActivity(BaseActivity activity, boolean showProjects, boolean showTasks, boolean showComments, boolean searchEmployees, String searchArg){
		Intent intent = new Intent(activity, SearchResultsActivity.class);
		fillIntent(intent,showProjects,showTasks,showComments,searchEmployees, searchArg);
		activity.startActivity(intent);
	}



	public SearchResultsActivity(){
		super(false, R.color.pen_yellow, R.string.search, true);
	}

	@Override
	protected void buildLayout() {
		super.buildLayout();
		// The header and drawer are hidden on this screen.
		ViewsHelper.setVisibility(false, findViewById(R.id.header_layout), findViewById(R.id.drawer));		

		searchText = (EditText)findViewById(R.id.edittext_search_text);
		Button searchButton = (Button)findViewById(R.id.button_search);
		searchText.setText(searchString);
		// The hint depends on which kinds of result are shown.
		searchText.setHint(SearchPopUp.getHint(this, showProjects, showTasks, showComments, showEmployees));
		searchButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				search();
			}
		});
		searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returning true consumes the done action, so the editor does nothing more with
				// it.
				if(SearchPopUp.isDoneAction(actionId, event)){
					search();
					return true;
				}
				else{
					return false;
				}
			}
		});
	}

	@Override
	protected int getEmptyPlaceholderTextId() {
		return R.string.empty_search;
	}

	private void search(){
		String text = searchText.getText().toString().trim();
		// The text is trimmed first, so input of only spaces counts as empty.
		if(text.length()==0){
			showError(R.string.error_search_not_filled);
		}
		else{
			// The same text as before skips the reload but still hides the keyboard.
			if(!searchString.equals(text)){
				searchString = text;
				refresh();
			}
			KeyboardHelper.hideKeyboard(this, searchText);
		}
	}

	private <T> List<T> search(RuntimeExceptionDao<T, Integer> dao, String arg){
		List<T> list=null;
		try {
			// Matches rows whose searchableText column contains the argument anywhere.
			list = dao.queryBuilder().where().like("searchableText", prepareSearchString(arg)).query();
		} catch (SQLException e) {
			// A failed query is reported and yields an empty list, never null.
			processException(e);
			list = new ArrayList<T>();
		}
		return list;
	}

	/**
	 * Example: "Foo" becomes "%foo%", a LIKE pattern for a substring.
	 */
	private Object prepareSearchString(String arg) {
		return "%"+arg.toLowerCase()+"%";
	}


	@Override
	public List<Task> requestTasks(String arg) {
		return search(getHelper().getTaskDao(), arg);
	}
	@Override
	public List<Comment> requestComments(String arg) {
		return search(getHelper().getCommentDao(), arg);
	}
	@Override
	public List<Project> requestProjects(String arg) {
		return search(getHelper().getProjectDao(), arg);
	}
	@Override
	public List<Employee> requestEmployees(String arg) {
		return search(getHelper().getEmployeeDao(), arg);
	}
}
