/*
 * Lists a task's comments and history entries together, with day section headers from
 * DayGroupHelper. Each row layout contains both a comment layout and a history layout, and the two
 * fillLayout overloads show one and hide the other. Attachments are looked up in an AttachesMap by
 * comment id, and refresh swaps that map and the item list together. Before display, link markup
 * in comment text is reduced to its label, the text is HTML-encoded, and quoted lines are greyed.
 * Unsaved comments get grey text, their own background and status label, and no download buttons
 * on their attachments.
 */
package ru.ixrerel.adapters;

import android.content.Context;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.github.ignition.core.widgets.RemoteImageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

import ru.ixrerel.R;
import ru.ixrerel.activities.BaseActivity;
import ru.ixrerel.adapters.helper.CommentViewModel;
import ru.ixrerel.adapters.helper.DayGroupHelper;
import ru.ixrerel.adapters.helper.EmployeeQuickActions;
import ru.ixrerel.api.utils.ISelector;
import ru.ixrerel.helpers.Format;
import ru.ixrerel.helpers.ViewsHelper;
import ru.ixrerel.model.Attach;
import ru.ixrerel.model.AttachesMap;
import ru.ixrerel.model.Comment;
import ru.ixrerel.model.HistoryItem;

public class TaskCommentsAdapter extends BaseArrayAdapter<CommentViewModel> {
	
	private final BaseActivity activity;
	private DayGroupHelper<CommentViewModel> groupHelper;
	private EmployeeQuickActions employeeQuickActions;
	/**
	 * Attachments keyed by comment id. A row whose comment has no entry gets no attachment lines.
	 */
	private AttachesMap attaches;
	
	public TaskCommentsAdapter(BaseActivity activity, List<CommentViewModel> comments, AttachesMap attaches) {
		super(activity, comments);
		
		this.activity = activity;
		this.attaches = attaches;
		groupHelper = new DayGroupHelper<CommentViewModel>(activity, comments.size(), new ISelector<CommentViewModel, Date>() {
			public Date get(CommentViewModel comment) { return comment.getTimeCreated(); }
		});
		// One shared instance, re-pointed at each bound row's avatar and author id in fillLayout.
		employeeQuickActions = new EmployeeQuickActions(activity);
	}
	
	@Override
	protected void bindView(View view, final CommentViewModel viewModel, int i) {
		CommentsListViewHolder holder = (CommentsListViewHolder)view.getTag();
		
		groupHelper.setupHeader(getObjects(), i, viewModel, holder.sectionHeader, holder.sectionHeaderText);
		
		if (viewModel.isComment()) {
			// A null value leaves the row with no attachments.
			ArrayList<Attach> commentAttachesArray = attaches.get(viewModel.getComment().getId());
			holder.fillLayout(viewModel.getComment(), employeeQuickActions, commentAttachesArray, activity);
		}
		else {
			holder.fillLayout(viewModel.getHistoryItem());
		}
	}
	
	@Override
	protected View createView(ViewGroup parent) {
		View v = getInflater().inflate(R.layout.comments_list_item_with_header, parent, false);
		v.setTag(new CommentsListViewHolder(v, getContext()));
		return v;
	}
	
	/**
	 * Holds a row's views together with the avatar URL last loaded into them. It is created once
	 * per inflated row and refilled each time that row is reused.
	 */
	public static class CommentsListViewHolder {
		
		public View sectionHeader;
		public TextView sectionHeaderText;
		
		public View container;
		public View commentLayout;
		public View historyLayout;
		
		public TextView authorName;
		public RemoteImageView avatar;
		/** The URL whose image the avatar shows, so a reused row loads another author's. */
		private String avatarUrl;
		public View avatarContainer;
		public TextView commentDate;
		public TextView commentTextView;
		public LinearLayout commentAttaches;
		public ImageView favorite;
		private TextView historyTop;
		private TextView historyBottom;
		public TextView commentStatus;
		
		/**
		 * Height of each attachment line in dp; it is converted to pixels for every line that is
		 * created.
		 */
		private final static int ATTACH_HEIGHT_DP = 40;
		private final Context context;
		
		public CommentsListViewHolder(View v, Context context) {
			this.context = context;
			sectionHeader = v.findViewById(R.id.section_header);
			sectionHeaderText = (TextView)v.findViewById(R.id.section_header_text);
			
			container = v.findViewById(R.id.linearlayout_commentsitem_container);

			commentLayout = v.findViewById(R.id.comment_layout);
			historyLayout = v.findViewById(R.id.history_layout);			
			
			authorName = (TextView)container.findViewById(R.id.employee_name);
			avatar = (RemoteImageView)container.findViewById(R.id.avatar);
			avatarContainer = container.findViewById(R.id.framelayout_avatar_container);
			commentDate = (TextView)container.findViewById(R.id.comment_date);
			commentTextView = (TextView)container.findViewById(R.id.textview_comment_text);
			commentAttaches = (LinearLayout)container.findViewById(R.id.linearlayout_comment_attaches);
			favorite = (ImageView) container.findViewById(R.id.imageview_comments_item_favorite);
			
			historyTop = (TextView)container.findViewById(R.id.history_top);
			historyBottom = (TextView)container.findViewById(R.id.history_bottom);
			commentStatus = (TextView)container.findViewById(R.id.comment_status);
		}
		
		public void fillLayout(Comment comment, EmployeeQuickActions employeeQuickActions, ArrayList<Attach> attaches, BaseActivity activity) {
			// A null comment returns early and leaves the views as they were last bound.
			if (comment == null){
				return;
			}
			
			ViewsHelper.setVisibility(true, commentLayout);
			ViewsHelper.setVisibility(false, historyLayout);
			
			// Unread takes precedence: an unread comment that is also unsaved still gets the
			// unread background.
			container.setBackgroundResource(comment.isUnread() ? R.drawable.item_background_unread : comment.isUnsaved() ? R.drawable.item_background_unsaved : R.drawable.item_background);
			
			String imageUrl = comment.getAvatar();
			// The image is reloaded only for a non-empty URL that either has not finished loading
			// or differs from the URL this holder last loaded.
			if (!TextUtils.isEmpty(imageUrl) && (!avatar.isLoaded() || !imageUrl.equals(avatarUrl))) {
				avatarUrl = imageUrl;
				avatar.setImageUrl(imageUrl);
				avatar.loadImage();
			}
			commentStatus.setText(comment.isUnsaved() ? R.string.comment_unsaved : R.string.comment_saved);
			authorName.setText(comment.getAuthorName());
			commentDate.setText(Format.formatDateTime(comment.getTimeCreated(), activity));
			
			CharSequence commentText = highlightQuotes(processLinks(comment.getText()));
			commentTextView.setText(commentText);
			commentTextView.setTextColor(getCommentColor(comment));
			// The text view is hidden when the processed text is empty.
			ViewsHelper.setVisibility(commentText.length() != 0, commentTextView);
			favorite.setVisibility(comment.isFavorite() ? View.VISIBLE : View.GONE);
			
			// Passing null attachments just clears the lines left over from the row's previous
			// use.
			addAttachesLayout(commentAttaches, attaches, activity);
			
			employeeQuickActions.setup(avatar, comment.getAuthorId());
		}
		
		/**
		 * Replaces each "[/target label]" with its label. For example, "[/task/12 Fix bug]"
		 * becomes "Fix bug": the non-whitespace run "task/12" and one space are consumed, and the
		 * text before "]" is kept as group 1. The text must not be null.
		 */
		private String processLinks(String text) {
			return text.replaceAll("\\[/[^\\s]*\\s([^\\]]*)\\]", "$1");
		}
		
		private ArrayList<Attach> getUnsavedAttaches(Comment comment) {
			ArrayList<Attach> attaches = new ArrayList<Attach>();
			for (Uri uri : comment.getAttachUris()) {
				Attach attach = new Attach();
				attach.setName(Comment.getNameFromUri(uri));
				attach.setComment(comment);
				attaches.add(attach);
			}
			return attaches;
		}
		
		/**
		 * Shows or hides the avatar, author name, date and attachment lines together.
		 */
		public void switchFullShortView(boolean fullView) {
			ViewsHelper.setVisibility(fullView, avatarContainer, authorName, commentDate, commentAttaches);
		}
		
		/**
		 * The text is HTML-encoded first, so user markup stays literal. Only the font tags and
		 * line breaks added here are interpreted. Lines starting with ">" (encoded as "&gt;") are
		 * greyed. For example, "> hi\nok" becomes a grey "&gt; hi" followed by a break and "ok".
		 */
		private CharSequence highlightQuotes(String text) {
	        StringBuilder html = new StringBuilder();
	        Scanner scanner = new Scanner(TextUtils.htmlEncode(text));
	        String newLine = "<br/>\n";
	        while (scanner.hasNextLine()) {
	            String s = scanner.nextLine();
	            if (s.startsWith("&gt;"))
	                s = "<font color=\"#808080\">" + s + "</font>";
	            html.append(s).append(newLine);
	        }
	        // Removes the break appended after the last line. For empty text the scanner yields no
	        // lines, the builder stays empty, and this guard skips the delete.
	        if (html.length() >= newLine.length())
	            html.delete(html.length() - newLine.length(), html.length());/* delete last newLine */
	        return Html.fromHtml(html.toString());
	    }
		
		private void addAttachesLayout(LinearLayout commentAttaches, ArrayList<Attach> attaches, BaseActivity activity) {
			// The holder is reused across rows, so old attachment lines are removed before new
			// ones are added.
			commentAttaches.removeAllViews();
			if (attaches != null) {
				for (Attach i : attaches) {
					View attachedLine = createAttachView(i, activity);
					commentAttaches.addView(attachedLine);
				}
			}
		}
		
		private View createAttachView(final Attach attach, final BaseActivity activity) {
			// Inflated with no parent, so the layout params are set explicitly below: full width
			// and a height of 40dp converted to pixels.
			View v = activity.getLayoutInflater().inflate(R.layout.attach_item, null).findViewById(R.id.attach_container);
			TableLayout.LayoutParams itemParam = 
					new TableLayout.LayoutParams(
							TableLayout.LayoutParams.MATCH_PARENT,
							ViewsHelper.convertDpToPixel(ATTACH_HEIGHT_DP, activity));
			v.setLayoutParams(itemParam);
			TextView attachName = (TextView)v.findViewById(R.id.textview_attach_name); 
			attachName.setText(attach.getName());
			attachName.setTextColor(getCommentColor(attach.getComment()));
			
			v.setBackgroundDrawable(null);
			View downloadButton = v.findViewById(R.id.imageview_attach_expand_or_download);
			// Attachments of an unsaved comment show no download button. The listener is still
			// set, but the hidden button cannot be tapped.
			ViewsHelper.setVisibility(!attach.getComment().isUnsaved(), downloadButton);
			downloadButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The download uses the attachment's own URL, captured when this line was
					// created.
					ViewsHelper.downloadAttach(activity, attach.getUrl());
				}
			});
			
			return v;
		}

		
		private int getCommentColor(Comment comment) {
			// Unsaved comments and their attachment names are drawn grey, and everything else
			// black.
			return context.getResources().getColor(comment.isUnsaved() ? R.color.text_gray : R.color.text_black);
		}
		
		/**
		 * History rows always use the plain background and hide the whole comment layout.
		 */
		public void fillLayout(HistoryItem historyItem) {
				container.setBackgroundResource(R.drawable.item_background);
				
				ViewsHelper.setVisibility(false, commentLayout);
				ViewsHelper.setVisibility(true, historyLayout);
				
				historyTop.setText(historyItem.getDescription());
				historyBottom.setText(Format.formatDateTime(historyItem.getTimeCreated(), context));
			}
		
	}

	/**
	 * Counts only comment items flagged unread; history entries are never counted.
	 */
	public int getUnreadCount() {
		int count = 0;
		for(CommentViewModel comment : this.getObjects()) {
			if (comment.isComment() && comment.getComment().isUnread()) {
				count++;
			}
		}
		return count;
	}
	
	/**
	 * The map is assigned before the list is replaced, so it is already in place by the time the
	 * list changes.
	 */
	public void refresh(List<CommentViewModel> comments, AttachesMap attaches) {
		this.attaches = attaches;
		this.replaceObjects(comments);
	}

	public AttachesMap getAttaches() {
		return attaches;
	}
	
}
