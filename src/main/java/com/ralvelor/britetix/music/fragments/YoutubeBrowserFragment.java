package com.ralvelor.britetix.music.fragments;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.britetix.sound.R;
import com.ralvelor.britetix.music.model.StreamBookmark;
import com.ralvelor.britetix.music.model.YoutubeExtractionResult;
import com.ralvelor.britetix.music.util.YoutubeDownloader;
import com.ralvelor.britetix.music.util.YoutubeDownloader.YoutubeDownloaderResponse;
import com.ralvelor.britetix.music.util.YoutubeExtractor;
import com.ralvelor.britetix.music.util.YoutubeExtractor.YoutubeExtractorResponse;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Youtube browser fragment.
 * 
 * Enables browsing youtube mobile pages in a web view and provides a button to
 * add the audio of the current video as a stream bookmark.
 */
public class YoutubeBrowserFragment extends BaseFragment implements OnClickListener,
		YoutubeExtractorResponse, YoutubeDownloaderResponse {

	/**
	 * TAG used in logs
	 */
	private static final String TAG = "YoutubeBrowserFragment";

	/**
	 * Web view object.
	 */
	private WebView webView;

	/**
	 * Add bookmark button object.
	 */
	private Button addBookmarkBtn;

	/**
	 * Parts of the activity UI.
	 */
	private FrameLayout mCustomViewContainer;

	/**
	 * Parts of the activity UI.
	 */
	private WebChromeClient.CustomViewCallback mCustomViewCallback;

	/**
	 * Parts of the activity UI.
	 */
	private View mCustomView;

	/**
	 * Parts of the activity UI.
	 */
	private RelativeLayout mContentView;

	/**
	 * Custom web chrome client object.
	 */
	private MyWebChromeClient mWebChromeClient = null;

	/**
	 * Id of the youtube video.
	 */
	private String id;

	/**
	 * Extractor object.
	 */
	private YoutubeExtractor extractor;

	/**
	 * Title text view.
	 */
	private TextView titleTxt;

	/**
	 * Back image button.
	 */
	private ImageButton bookmarksBtn;

	/**
	 * Progress bar object.
	 */
	private ProgressBar progress;

	/**
	 * Text to be displayed within the message box.
	 */
	private TextView msg;

	/**
	 * Overlay view from the layout.
	 */
	private View disableView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_youtube_browser,
				container, false);

		titleTxt = (TextView) view.findViewById(R.id.title_txt);
		webView = (WebView) view.findViewById(R.id.webview);
		disableView = view.findViewById(R.id.disable_view);
		msg = (TextView)view.findViewById(R.id.msg);
		addBookmarkBtn = (Button) view.findViewById(R.id.add_bookmark_btn);
		bookmarksBtn = (ImageButton) view.findViewById(R.id.bookmarks_btn);
		progress = (ProgressBar) view.findViewById(R.id.progress);

		bookmarksBtn.setOnClickListener(this);
		bookmarksBtn.setVisibility(View.VISIBLE);
		addBookmarkBtn.setOnClickListener(this);

		titleTxt.setText(R.string.youtube);

		webView.setWebViewClient(new YoutubeClient());
		mWebChromeClient = new MyWebChromeClient();
		webView.setWebChromeClient(mWebChromeClient);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.loadUrl("http://m.youtube.com/");
		webView.requestFocus(View.FOCUS_DOWN);
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The touched view takes focus on press and release so that text fields in the
				// page get keyboard input. Returning false lets the WebView still handle the
				// event.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				return false;
			}
		});

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment instance survives configuration changes, such as the switch to landscape
		// for full screen video.
		setRetainInstance(true);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Pauses the web view through its hidden onPause method.
	 */
	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
		callHiddenWebViewMethod("onPause");
	}

	/**
	 * Resumes the web view that onPause paused.
	 */
	@Override
	public void onResume() {
		super.onResume();
		callHiddenWebViewMethod("onResume");
	}

	private void callHiddenWebViewMethod(String name) {
		if (webView != null) {
			try {
				// getMethod finds public methods only. Each failure is logged and swallowed, so
				// pausing the view never throws from onPause.
				Method method = WebView.class.getMethod(name);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
				Log.e(TAG, "No such method: " + name, e);
			} catch (IllegalAccessException e) {
				Log.e(TAG, "Illegal Access: " + name, e);
			} catch (InvocationTargetException e) {
				Log.e(TAG, "Invocation Target Exception: " + name, e);
			}
		}
	}

	/**
	 * Loads a blank page into the web view.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.d(TAG, "onDestroyView");
		// Loading a blank page stops playback in the page while the WebView object itself lives on
		// until onDestroy, because the instance is retained.
		webView.loadUrl("file:///android_asset/blank.html");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
		webView.setVisibility(View.GONE);
		webView.destroy();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		Log.d(TAG, "onHiddenChanged: " + hidden);
		if (hidden) {
			// Hiding the fragment replaces the page with a blank one. When it is shown again,
			// going back returns to the page that was replaced.
			webView.loadUrl("file:///android_asset/blank.html");
		} else {
			if (webView.canGoBack()) {
				webView.goBack();
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.add_bookmark_btn) {
			addBookmark();
		} else if (v.getId() == R.id.bookmarks_btn) {
			webView.loadUrl("file:///android_asset/blank.html");
			getFragmentManager().popBackStack();
		}
	}

	/**
	 * Handles back button actions, to have the back button work in web browser.
	 */
	@Override
	public boolean onBackPressed() {
		boolean res = false;
		super.onBackPressed();
		// This returns true only when the web view has no history left, which lets the caller
		// perform the default back action.
		if (mCustomViewContainer != null
				&& mCustomViewContainer.getVisibility() == View.VISIBLE) {
			if (mWebChromeClient != null) {
				mWebChromeClient.onHideCustomView();
			}
		} else if (webView.canGoBack()) {
			// Going back leaves the video page, so the button and message are reset and any
			// running extraction is cancelled.
			addBookmarkBtn.setEnabled(true);
			addBookmarkBtn.setVisibility(View.GONE);
			setConsumeClicks(false);
			progress.setVisibility(View.GONE);
			if (extractor!=null) {
				extractor.cancel(true);
			}
			webView.goBack();
		} else {
			webView.loadUrl("file:///android_asset/blank.html");
			res = true;
		}
		return res;
	}

	/**
	 * Method used to create bookmarks.
	 */
	private void addBookmark() {
		Log.d(TAG, "Adding bookmark: " + id);
		if (id != null) {
			// Bookmarks are looked up by the video id, so each video can be stored only once.
			StreamBookmark bookmark = mActivity.getDataAdapter().getBookmark(
					id);
			if (bookmark != null) {
				Log.d(TAG, "We already have a bookmark with native_id = " + id);
				Toast.makeText(mActivity, R.string.bookmark_exists,
						Toast.LENGTH_LONG).show();
			} else {
				// Extract the video links and display a dialog
				progress.setVisibility(View.VISIBLE);
				extractor = new YoutubeExtractor(mActivity, id, this);
				// From Honeycomb on, execute runs tasks one after another, so the thread pool
				// executor is chosen to keep extraction from waiting behind other AsyncTasks.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					 extractor.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String[]) null);
	                } else {
	                	extractor.execute();
	                }
				// The button stays disabled until processExtraction or onBackPressed enables it
				// again, which blocks a second extraction for the same tap.
				addBookmarkBtn.setEnabled(false);
			}
		}
	}

	/**
	 * Whether the blocking message should be displayed.
	 * @param consume
	 */
	private void setConsumeClicks(boolean consume) {
		if (consume) {
			msg.setVisibility(View.VISIBLE);
		} else {
			msg.setVisibility(View.GONE);
		}

	}

	/**
	 * Returns the video id if one can be extracted from the url specified as
	 * argument.
	 * 
	 * @param url
	 *            The url from which the id should be extracted.
	 */
	private String getId(String url) {
		String res = null;
		String decodedUrl = url;
		try {
			decodedUrl = URLDecoder.decode(url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		/*
		 * The add button is shown only for m.youtube.com urls carrying a video
		 * id, excluding result pages, ad requests and age verification pages.
		 */
		if (url.startsWith("http://m.youtube.com")
				&& !url.contains("/results?") && !url.contains("/_get_ads?")
				&& !url.contains("verify_age")) {
			Pattern pattern = Pattern.compile("[?&]v=([\\w\\-]{11})&?");
			Matcher matcher = pattern.matcher(decodedUrl);
			while (matcher.find()) {
				if (matcher.groupCount() > 0) {
					// The field id is overwritten on every match and is never cleared when a url
					// has no match, so addBookmark uses the last id seen in a page's url.
					id = matcher.group(1);
					Log.d(TAG, "Start index: " + matcher.start()
							+ " End index: " + matcher.end() + " " + id);
					res = id;
					addBookmarkBtn.setVisibility(View.VISIBLE);
					setConsumeClicks(true);
					break;
				}
			}
		} else if (url.startsWith("http://m.youtube.com")) {
			addBookmarkBtn.setVisibility(View.GONE);
			setConsumeClicks(false);
		}
		return res;
	}

	/**
	 * @param result
	 *            Contains the info retrieved after parsing the response from
	 *            youtube. Displays a dialog asking the user if he wants to add
	 *            the audio track from the video as a bookmark.
	 */
	private void showAddBookmarkDialog(final YoutubeExtractionResult result) {
		final Dialog dialog = new Dialog(getActivity(),
				R.style.dialogStyle);
		dialog.setContentView(R.layout.dialog_add_stream_bookmark);

		final EditText artistEditTxt = (EditText) dialog
				.findViewById(R.id.artist_txt);

		final EditText titleEditTxt = (EditText) dialog
				.findViewById(R.id.title_txt);

		Button cancelBtn = (Button) dialog
				.findViewById(R.id.cancel_add_bookmark_dialog_btn);

		Button okBtn = (Button) dialog.findViewById(R.id.ok_txt);

		artistEditTxt.setText(result.getAuthor());
		titleEditTxt.setText(result.getTitle());
		
		
		okBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Both fields must be non-empty. Otherwise the tap is ignored and the dialog stays
				// open.
				if (artistEditTxt.length() > 0 && titleEditTxt.length() > 0) {
					// Create an entry in the database and pass it to the
					// downloader
					StreamBookmark bookmark = new StreamBookmark();
					bookmark.setNativeId(result.getId());
					bookmark.setTitle(titleEditTxt.getText().toString());
					bookmark.setArtist(artistEditTxt.getText().toString());
					bookmark.setDownloadUrl(result.getDownloadUrl());
					// A missing or non-numeric length leaves the duration unset, and the bookmark
					// is still saved.
					if (result.getLengthSeconds() != null) {
						try {
							bookmark.setDurationSeconds(Long.parseLong(result
									.getLengthSeconds()));
						} catch (NumberFormatException nfe) {
							nfe.printStackTrace();
						}
					}

					// The row is inserted before the download starts, so the bookmark carries its
					// database id when it is handed to YoutubeDownloader.
					long rowID = mActivity.getDataAdapter().addBookmark(
							bookmark);
					bookmark.setId(rowID);
					new YoutubeDownloader(result, bookmark,
							YoutubeBrowserFragment.this, mActivity)
							.execute();
					dialog.cancel();
				}
			}
		});

		cancelBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		dialog.setCanceledOnTouchOutside(true);
		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();
	}

	/**
	 * Callback receiving the result of decoding the link information fetched
	 * from the video.
	 * 
	 * @param result
	 *            Info decoded from the new link, null on failure.
	 */
	@Override
	public void processExtraction(YoutubeExtractionResult result) {
		progress.setVisibility(View.GONE);
		addBookmarkBtn.setEnabled(true);
		// The message stays visible after extraction because the page still shows a video.
		setConsumeClicks(true);
		// The extractor reference is read here, so this callback must only arrive while that field
		// still holds the task that produced the result. A task cancelled from onBackPressed, or
		// one that ends after the browser was left, shows no dialog or error.
		if (!extractor.isCancelled() && isAdded()) {
			if (result != null) {
				showAddBookmarkDialog(result);
			} else {
				Toast.makeText(getActivity(),
						R.string.unable_to_add_bookmark, Toast.LENGTH_LONG)
						.show();
			}
		}
	}

	/**
	 * Callback function, called when YoutubeDownloader has finished
	 * downloading the bookmark.
	 * 
	 * @param bookmark
	 *            null on failure.
	 */
	@Override
	public void processDownload(StreamBookmark bookmark) {
		if (bookmark != null) {
			Toast.makeText(mActivity, R.string.bookmark_added,
					Toast.LENGTH_LONG).show();

			// A browser left while the download started has no screen left to close.
			if (isAdded()) {
				webView.loadUrl("file:///android_asset/blank.html");
				getFragmentManager().popBackStack();
			}

		} else {
			Log.e(TAG, "Couldn't add bookmark");
		}
	}

	/**
	 * Class handling events related to the embedded web view.
	 * 
	 */
	private class MyWebChromeClient extends WebChromeClient {

		FrameLayout.LayoutParams LayoutParameters = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {

			// Only one custom view is kept at a time. A second request is declined at once through
			// its callback.
			if (mCustomView != null) {
				callback.onCustomViewHidden();
				return;
			}

			mContentView = (RelativeLayout) mActivity
					.findViewById(R.id.main_content_layout);
			mContentView.setVisibility(View.GONE);
			mCustomViewContainer = new FrameLayout(mActivity);
			mCustomViewContainer.setLayoutParams(LayoutParameters);
			mCustomViewContainer
					.setBackgroundResource(android.R.color.black);
			view.setLayoutParams(LayoutParameters);
			mCustomViewContainer.addView(view);
			mCustomView = view;
			mCustomViewCallback = callback;
			mCustomViewContainer.setVisibility(View.VISIBLE);
			// The full screen container replaces the whole activity content, which is why
			// onHideCustomView sets mContentView back as the content.
			mActivity.setContentView(mCustomViewContainer);
			getActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		@Override
		public void onHideCustomView() {
			if (mCustomView == null) {
				return;
			}
			mCustomView.setVisibility(View.GONE);
			mCustomViewContainer.removeView(mCustomView);
			mCustomView = null;
			mCustomViewContainer.setVisibility(View.GONE);
			// The callback must be told the view was hidden so the page can leave full screen.
			mCustomViewCallback.onCustomViewHidden();

			mContentView.setVisibility(View.VISIBLE);
			mActivity.setContentView(mContentView);
			mActivity.setOrientation();
		}
	}

	public class YoutubeClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView wView, String url) {

			// Every link is loaded inside this WebView instead of an external browser.
			wView.loadUrl(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.d(TAG, "Loaded url: " + url);
			// Finished pages go through getId, and so does the page's url on each loaded resource,
			// so the button can appear after navigation that the mobile site does by script without
			// a full page load.
			getId(url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d(TAG, "onPageStarted url: " + url);
			// Each new page hides the button until getId finds a video id again.
			addBookmarkBtn.setVisibility(View.GONE);
			setConsumeClicks(false);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			Log.d(TAG, "Loaded resource: " + url);
			// A resource may name another video (a suggestion, a thumbnail): the id is the shown
			// page's.
			if (view.getUrl() != null) {
				getId(view.getUrl());
			}
		}
	}
}
