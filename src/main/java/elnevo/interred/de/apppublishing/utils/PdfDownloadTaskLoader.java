/*
 * Downloads one PDF on a loader background thread, reports start, progress and errors to a Handler
 * as Messages, and records a successful download through the PDF content provider.
 * loadInBackground sends what 700, then runs NetworkUtils.INSTANCE.writeFromRemoteToFile with the
 * loader itself as the ProgressPublisher, whose publishProgress sends what 501 with the "progress"
 * text; errors are sent as what 600. The cancellation flag, set from the second onCancelLoad call
 * on, suppresses progress messages and the insert. Each send reads the current Handler, which
 * setHandler can replace, and is skipped while it is null.
 */
package elnevo.interred.de.apppublishing.utils;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.loader.content.AsyncTaskLoader;

import elnevo.interred.de.apppublishing.exceptions.ServerErrorException;
import elnevo.interred.de.apppublishing.utils.contracts.PdfContract;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import java.io.File;
import java.io.IOException;

public class PdfDownloadTaskLoader extends AsyncTaskLoader<String> implements ProgressPublisher
{
	private static final String TAG = PdfDownloadTaskLoader.class.getSimpleName();
	private Handler      progressReceiverHandler;
	private String       mUrl;
	private String       mDirToSave;
	private String       publishDate;
	private String       regionId;
	private String       urlToThumbnail;
	private String       pdfHeadline;
	private String       pdfOverline;

	// set once the load has been cancelled; stops progress updates and the database insert
	private volatile boolean hasBeenCancelled = false;
	// flag on first call of cancel
	private          boolean firstTimeCall    = true;

	/**
	 * dir is the target file handed to writeFromRemoteToFile and is also stored as file_path; the
	 * other strings are kept only for the inserted row.
	 */
	public PdfDownloadTaskLoader(Context context, String url, String dir, String publishDate, String regionId, String urlToThumbnail, String pdfHeadline, String pdfOverline, Handler handler)
	{
		super(context);

		progressReceiverHandler = handler;
		mUrl = url;
		mDirToSave = dir;
		this.publishDate = publishDate;
		this.regionId = regionId;
		this.urlToThumbnail = urlToThumbnail;
		this.pdfHeadline = pdfHeadline;
		this.pdfOverline = pdfOverline;
	}

	/**
	 * Each call starts a new download, which loadInBackground times under its own "PDF_DOWNLOAD"
	 * trace.
	 */
	@Override
	protected void onStartLoading()
	{
		forceLoad();
		super.onStartLoading();
	}

	/**
	 * Runs on the download thread, so the update is posted as a new Message for the Handler's own
	 * thread.
	 */
	@Override
	public void publishProgress(String progress, boolean downloadJustStarted)
	{
		if (!hasBeenCancelled)
		{
			// propagate progress to UI Thread
			Message msg = new Message();
			msg.what = 501;
			Bundle progressBundle = new Bundle();
			progressBundle.putString("progress", progress);
			msg.setData(progressBundle);

			if (progressReceiverHandler != null)
				progressReceiverHandler.sendMessage(msg);
		}
	}

	@Override
	public boolean hasBeenCancelled()
	{
		return hasBeenCancelled;
	}


	public void setHandler(Handler handler)
	{
		progressReceiverHandler = handler;
	}

	@Override
	protected boolean onCancelLoad()
	{
		// The first call only clears firstTimeCall, so progress and the insert continue; the
		// second and later calls set the cancellation flag. The superclass cancel runs every time.
		if (firstTimeCall)
			firstTimeCall = false;
		else
			hasBeenCancelled = true;

		return super.onCancelLoad();
	}

	@Override
	public String loadInBackground()
	{
		// The trace covers the start message, the download and the insert.
		Trace downloadTrace = FirebasePerformance.startTrace("PDF_DOWNLOAD");
		boolean downloadFailed = false;
		if (progressReceiverHandler != null)
		{
			Message msg = new Message();
			msg.what = 700;
			progressReceiverHandler.sendMessage(msg);
		}

		// Download errors are reported but not rethrown. The insert runs only after a successful
		// download that was not cancelled, and the path is returned only on success.
		try
		{
			NetworkUtils.INSTANCE.writeFromRemoteToFile(mUrl, new File(mDirToSave), this);
		}
		catch (IOException e)
		{
			downloadFailed = true;
			errorOccured(e.getMessage());
		}
		catch (ServerErrorException e)
		{
			downloadFailed = true;
			errorOccured(e.getMessage());
		}

		// The flag is read after the download returns, so a cancel during the download still
		// suppresses the row.
		if (!hasBeenCancelled && !downloadFailed)
		{
			// manually call insert
			ContentValues cvs = new ContentValues();
			cvs.put("file_path", mDirToSave);
			cvs.put("pdf_url", mUrl);
			cvs.put("pdf_date", publishDate);
			cvs.put("pdf_region", regionId);
			cvs.put("pdf_thumbnail", urlToThumbnail);
			cvs.put("pdf_headline", pdfHeadline);
			cvs.put("pdf_overline", pdfOverline);
			getContext().getContentResolver().insert(PdfContract.PdfEntry.CONTENT_URI, cvs);
		}

		// end timetrace
		downloadTrace.stop();

		// A cancelled download that completed still returns its path, though no row was inserted.
		return downloadFailed ? null : mDirToSave;
	}

	/**
	 * The message text comes from getMessage and may be null; it is sent even after cancellation,
	 * since no flag is checked here.
	 */
	private void errorOccured(String errorMsg)
	{
		// propagate error to UI Thread
		Message msg = new Message();
		msg.what = 600;
		Bundle progressBundle = new Bundle();
		progressBundle.putString("PDF_DOWNLOAD_ERROR", errorMsg);
		msg.setData(progressBundle);

		if (progressReceiverHandler != null)
			progressReceiverHandler.sendMessage(msg);
	}
}
