package com.jalderex.bts;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBarActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An activity wrapping the rehab instruction videos.
 * <p>
 * When it starts, it checks the authentication controller. If the user is
 * already authenticated, it begins the video load. If not, authentication with
 * cached credentials is run in the background first, and the video load starts
 * once the response arrives. If playback fails, the load is retried once with
 * the platform cookies appended to the request.
 * </p>
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class VideoActivity extends ActionBarActivity implements
        MediaPlayer.OnPreparedListener, SurfaceHolder.Callback,
        MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnErrorListener {
    /**
     * A static logger instance for class-wide logging.
     */
    private static final Logger sLogger = LoggerFactory
            .getLogger(VideoActivity.class);
    /**
     * The HTTP "Cookie" header that will be set on the request if the
     * cookie handler is active.
     */
    private static final String COOKIE_HEADER = "Cookie";
    /**
     * The key for the extra specifying the video identifier.
     */
    public static final String EXTRA_VIDEO_IDENTIFIER = "VideoIdentifier";

    /**
     * A reference to the media player responsible for preparing and managing
     * video playback.
     */
    private MediaPlayer mPlayer;
    /**
     * A reference to the progress bar used to communicate the fact that the
     * video is loading.
     */
    private ProgressBar mProgressBar;
    /**
     * A reference to the surface view on which the video is drawn.
     */
    private SurfaceView mSurfaceView;
    /**
     * A flag indicating whether cookies should be appended to the video
     * request; set after a first load failure.
     */
    private boolean mAppendCookies = false;
    /**
     * The surface's holder while the surface exists, for a player made after it appears.
     */
    private SurfaceHolder mSurfaceHolder;
    /**
     * The sign-in running in the background, if any; cancelled when the activity stops.
     */
    private AsyncTask<Void, Void, AuthenticationResponse> mAuthenticationTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the lookups below, or findViewById returns null for both
        // views.
        setContentView(R.layout.activity_video);

        // this is a fullscreen view -- don't draw the action bar
        getSupportActionBar().hide();

        mSurfaceView = (SurfaceView) findViewById(R.id.video_surface_view);
        // Registering the callback lets the display be attached whenever the surface appears,
        // whether before or after the player exists.
        mSurfaceView.getHolder().addCallback(this);

        mProgressBar = (ProgressBar) findViewById(R.id.video_progress_bar);

        loadVideo();
    }

    /**
     * Starts again what onStop ended: the video load, after signing in again when needed.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        loadVideo();
    }

    private void loadVideo() {
        // get the authentication controller and check the authentication status
        AuthenticationController authenticationController = AuthenticationController
                .getInstance(this);
        // request authentication if necessary
        if (authenticationController.isAuthenticated()) {
            // Already authenticated, so the video load starts at once without a background round
            // trip.
            prepareMediaPlayer();
        } else {
            // initiate authentication in an async task
            mAuthenticationTask = new BackgroundAuthenticationTask().execute();
        }
    }

    /**
     * Overridden to ensure the lifecycle of the media player is tied tightly to
     * the lifecycle of the activity.
     */
    @Override
    protected void onStop() {
        // The player is released and a running sign-in cancelled on stop; onRestart loads the
        // video again.
        super.onStop();
        sLogger.debug("video activity stopped, releasing media player");
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        if (mAuthenticationTask != null) {
            mAuthenticationTask.cancel(false);
        }
    }

    /**
     * Retrieves cookies for the given URI from the platform cookie handler,
     * but only once cookie appending has been enabled.
     *
     * @param uri The URI against which search for cookies.
     * @return A string map with the cookie HTTP header and values, if any.
     */
    private Map<String, String> getCookies(Uri uri) {
        // The header map is filled only on the retry path, so the first request always goes out
        // without cookies.
        CookieHandler cookieHandler = CookieHandler.getDefault();
        Map<String, String> cookies = new HashMap<String, String>();
        if (mAppendCookies) {
            try {
                Map<String, List<String>> headers = cookieHandler.get(
                        URI.create(uri.toString()),
                        new HashMap<String, List<String>>());
                // Only the first Cookie value is sent; any further values the handler returns are
                // dropped.
                if (headers.containsKey(COOKIE_HEADER)) {
                    cookies.put(COOKIE_HEADER, headers.get(COOKIE_HEADER).get(0));
                }
            } catch (Exception ex) {
                // Any failure here, including the case where no default handler is installed, is
                // logged and leaves the map empty, so the request still goes out without cookies.
                sLogger.error("exception retrieving cookies", ex);
            }
        }
        return cookies;
    }

    /**
     * Prepares the media player (presumably after authentication).
     */
    private void prepareMediaPlayer() {
        sLogger.debug("preparing media player");
        // get the video we are attempting to load
        int videoIdentifier = getIntent()
                .getIntExtra(EXTRA_VIDEO_IDENTIFIER, 0);
        // build a URI from the base URL configured for the application
        Uri uri = Uri.parse(getString(R.string.video_base_url) + videoIdentifier
                + ".mp4");
        // obtain cookies (or an empty dictionary)
        Map<String, String> cookies = getCookies(uri);
        sLogger.debug(String.format("cookie headers: %s", cookies.keySet()));
        // Reuses the player on retry, reset out of its error state; a new one is created only
        // after a release has nulled the field.
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();
        } else {
            mPlayer.reset();
        }
        try {
            sLogger.debug("setting data source uri = {}", uri);
            // Listeners are set after the data source and before prepareAsync, so onPrepared and
            // onError are sure to reach this activity.
            mPlayer.setDataSource(VideoActivity.this, uri, cookies);
            if (mSurfaceHolder != null) {
                mPlayer.setDisplay(mSurfaceHolder);
            }
            mPlayer.setOnPreparedListener(VideoActivity.this);
            mPlayer.setOnVideoSizeChangedListener(VideoActivity.this);
            mPlayer.setOnErrorListener(VideoActivity.this);
            mPlayer.setLooping(true);
            // Preparation is asynchronous; playback starts in onPrepared, and failures arrive in
            // onError rather than as exceptions here.
            mPlayer.prepareAsync();
        } catch (IOException ex) {
            sLogger.error("exception preparing media player", ex);
            mPlayer.release();
            mPlayer = null;
            // A data source that cannot be opened ends the activity outright, with no cookie
            // retry.
            finish();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        sLogger.debug("media player prepared");
        // take down the progress bar
        mProgressBar.setVisibility(View.INVISIBLE);
        // start playback
        if (mPlayer != null) {
            // The player may already have been released by onStop or surfaceDestroyed by the time
            // preparation completes, hence the null check.
            mPlayer.start();
        } else {
            sLogger.warn("for some reason the media player does not exist when prepared");
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        sLogger.debug("surface created");
        // register the display
        mSurfaceHolder = surfaceHolder;
        if (mPlayer != null) {
            sLogger.debug("setting player display");
            // If the surface comes up before the player exists, the player takes it from
            // mSurfaceHolder when it is prepared.
            mPlayer.setDisplay(surfaceHolder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format,
                               int width, int height) {
        // no action
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        sLogger.debug("surface destroyed");
        mSurfaceHolder = null;
        if (mPlayer != null) {
            sLogger.debug("releasing media player");
            // Once the surface is gone the player cannot render, so it is released instead of kept
            // around.
            mPlayer.release();
            mPlayer = null;
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
        // auto-size the surface to the screen width, keeping the aspect ratio
        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        ViewGroup.LayoutParams lp = mSurfaceView.getLayoutParams();
        lp.width = screenWidth;
        // Height keeps the video's aspect ratio; for example, 1280x720 on a 1080-wide screen gives
        // 720 / 1280 * 1080 = 607. A width of zero gives an infinite float, which the int cast
        // turns into Integer.MAX_VALUE.
        lp.height = (int) ((float) height / width * screenWidth);
        mSurfaceView.setLayoutParams(lp);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // log the human-readable error
        sLogger.error(String.format(
                "video error, what = %s, extra = %s", errorWhatText(what),
                errorExtraText(extra)));
        // if we've already attempted to append cookies, display error text
        // and finish the activity...if not, then retry
        if (mAppendCookies) {
            sLogger.error("failed after attempting request with cookies appended -- abandoning");
            DialogFragment errorFragment = new VideoErrorDialogFragment();
            errorFragment.show(getSupportFragmentManager(),
                    VideoErrorDialogFragment.class.getName());
        } else {
            sLogger.error("failed after attempting request sans cookies -- retrying with cookies");
            // The flag is set before preparing again, so getCookies adds the header and a second
            // error shows the dialog instead of looping.
            mAppendCookies = true;
            prepareMediaPlayer();
        }
        // Returning true marks the error as handled, so the completion listener is not called
        // afterward.
        return true;
    }

    /**
     * Returns a descriptive message for the MediaPlayer onError 'what' argument.
     *
     * @param what The enumerated value generating the onError invocation.
     * @return A short description of what the error means.
     */
    private String errorWhatText(int what) {
        String result = "unknown";
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                result = "MEDIA_ERROR_SERVER_DIED";
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                result = "MEDIA_ERROR_UNKNOWN";
                break;
        }
        return result;
    }

    /**
     * Returns descriptive message for the MediaPlayer onError 'extra' argument.
     *
     * @param extra The enumerated value generating the onError invocation.
     * @return A short description of what the error means.
     */
    private String errorExtraText(int extra) {
        String result = "unknown";
        switch (extra) {
            case MediaPlayer.MEDIA_ERROR_IO:
                result = "MEDIA_ERROR_IO";
                break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                result = "MEDIA_ERROR_MALFORMED";
                break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                result = "MEDIA_ERROR_TIMED_OUT";
                break;
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                result = "MEDIA_ERROR_UNSUPPORTED";
                break;
        }
        return result;
    }

    /**
     * Handles the authentication response, which indicates whether the user can
     * proceed to the content.
     *
     * @param response The authentication response.
     */
    private void handleAuthenticationResponse(AuthenticationResponse response) {
        // A null response, a failed request or an unauthenticated user all lead to the error
        // dialog instead of loading the video.
        if (response != null && response.isSuccess() && response.isAuthenticated()) {
            prepareMediaPlayer();
        } else {
            DialogFragment errorFragment = new VideoErrorDialogFragment();
            errorFragment.show(getSupportFragmentManager(),
                    VideoErrorDialogFragment.class.getName());
        }
    }

    /**
     * An asynchronous task carrying out authentication with cached credentials
     * off the main UI thread, then handing the response back on it.
     */
    private class BackgroundAuthenticationTask extends
            AsyncTask<Void, Void, AuthenticationResponse> {
        @Override
        protected AuthenticationResponse doInBackground(Void... voids) {
            AuthenticationController authenticationController = AuthenticationController
                    .getInstance(VideoActivity.this);
            // This runs off the main thread, so the authentication call does not block the UI.
            return authenticationController.authenticateWithCachedCredentials();
        }

        @Override
        protected void onPostExecute(AuthenticationResponse response) {
            // Runs on the main thread, so it may safely start the player and show dialogs.
            handleAuthenticationResponse(response);
        }
    }

    /**
     * Shows the video error message; pressing OK finishes the host activity.
     */
    public static class VideoErrorDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.video_error_text).setPositiveButton(
                    android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Dismissing the error ends the whole video screen rather than only
                            // closing the dialog.
                            VideoErrorDialogFragment.this.getActivity().finish();
                        }
                    });
            return builder.create();
        }
    }
}
