/*
 * Plays podcast shows through a Player from PlayerFactory, keeps a foreground notification with
 * playback controls, and reports state and progress to at most one listener. Clients bind through
 * LocalBinder and call openShowRelease, pauseOrResumePlayer and the seek methods. The Player
 * reports back through onPreparing, onPrepared, onPlaying, onPaused, onCompletion and onError.
 * These route to handleStart, handlePause, handleStop and handleError, which update the listener,
 * the notification, the progress loop and the saved last-played position. Notification buttons,
 * media buttons and headset broadcasts feed into the same methods. When a show completes, an
 * AsyncQueryHandler finds the next show in playlist order, and cue data loaded on an executor
 * supplies the current track title.
 */
package ru.welsavia.aerostat.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothHeadset;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.view.KeyEvent;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.documentfile.provider.DocumentFile;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import ru.welsavia.aerostat.R;
import ru.welsavia.aerostat.api.model.CueTrackData;
import ru.welsavia.aerostat.api.model.ShowRelease;
import ru.welsavia.aerostat.cue.CueHelper;
import ru.welsavia.aerostat.storage.AerostatPrefs;
import ru.welsavia.aerostat.storage.provider.Contract;
import ru.welsavia.aerostat.ui.main.MainActivity;
import ru.welsavia.aerostat.util.FileUtils;
import ru.welsavia.aerostat.util.Logger;
import ru.welsavia.aerostat.util.PlayerFactory;
import ru.welsavia.aerostat.util.ShowReleaseUtils;

/**
 * Acts as the client-facing control API, the receiver of audio focus changes and the Player's
 * callback target at once, so player events and user commands meet in the same fields such as
 * mShow and mShouldStartWhenReady.
 */
public class PodcastPlayerService extends Service implements PlayerManipulationInterface, AudioManager.OnAudioFocusChangeListener, Player.PlayerCallback {

    /**
     * Custom actions carried by the notification's PendingIntents and dispatched in
     * onStartCommand; the prefix keeps them apart from system actions.
     */
    private static final String ACTION_TAG = "podcast.player.";
    private static final String MANIPULATION_ACTION_CANCEL = ACTION_TAG + "ma_cancel";
    private static final String MANIPULATION_ACTION_PLAY_PAUSE = ACTION_TAG + "ma_pause_play";
    private static final String MANIPULATION_ACTION_DISCRETE_FORWARD = ACTION_TAG + "ma_forward";
    private static final String MANIPULATION_ACTION_DISCRETE_REWIND = ACTION_TAG + "ma_rewind";

    private static final String TAG = "PlayerService";
    /**
     * Example: rewinding at 10000 ms gives -5000, which discreteRewind clamps to 0.
     */
    private static final int DISCRETE_STEP_MS = 15000; //how many ms jumps with one rewind or forward action
    /**
     * The same id is passed to every startForeground call, so updateNotification replaces the
     * visible notification instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 242;
    private static final String NOTIFICATION_CHANNEL_ID = "Aerostat Player";

    /**
     * Applied on AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK and set back to VOLUME_NORMAL on
     * AUDIOFOCUS_GAIN.
     */
    private static final float VOLUME_DUCK = 0.5f;
    private static final float VOLUME_NORMAL = 1.0f;

    /**
     * Tokens let onQueryComplete tell the three queries apart; the last-played query carries an
     * AerostatPrefs.LastPlayed cookie, while next and previous carry the pivot ShowRelease.
     */
    private static final int QUERY_LAST_PLAYED_TOKEN = 100;
    private static final int QUERY_NEXT_SHOW_TOKEN = 200;
    private static final int QUERY_PREVIOUS_SHOW_TOKEN = 300;

    private Player player;
    /**
     * Lets requestAudioFocusIfNeeded skip repeat requests; abandonAudioFocus resets it so the next
     * start asks again.
     */
    private boolean isAudioFocusGranted = false;
    /**
     * Last value given to onAudioFocusChange; handlePause reads it to tell a transient focus loss
     * from a user pause.
     */
    private int mLastKnownAudioFocusState;
    /**
     * Seeded from openShowRelease's autoStart, set true in handleStart and cleared in handlePause
     * except on transient focus loss; onPrepared and AUDIOFOCUS_GAIN read it to decide whether to
     * play.
     */
    private boolean mShouldStartWhenReady;
    private AudioManager mAudioManager;


    /**
     * True from onBind or onRebind until onUnbind; when false, cancel, error and end of playlist
     * stop the service.
     */
    private boolean isBinded;

    /**
     * Loop flag for mProgressUpdateRunnable; clearing it ends the loop at the runnable's next run
     * instead of removing the posted callback.
     */
    private boolean mUpdateProgress = false;


    private ShowRelease mShow;
    /**
     * Null until the background cue load for the current show finishes, and null again each time
     * startCueFileProcess begins.
     */
    private List<CueTrackData> mCueTrackDataArray;
    /**
     * Cached match from getCueData; while the position stays in its range no list scan or
     * notification refresh happens.
     */
    private CueTrackData mCurrentTrackData;

    /**
     * Both handlers are created in onCreate without an explicit Looper, so they post to the
     * service's main thread.
     */
    private Handler mProgressHandler;
    private Handler mCueFileHandler;

    private IBinder mBinder = new LocalBinder();
    /**
     * Runs cue parsing off the main thread; results come back through mCueFileHandler.
     */
    private Executor mExecutor = Executors.newCachedThreadPool();
    /**
     * Created lazily by the first playlist or last-played query and reused afterwards.
     */
    private ShowReleaseAsyncQueryHandler mQueryHandler;
    private MediaSession mMediaSession;

    private PodcastPlayerCallback mListener;

    /**
     * Zero for shows already marked listened, so they start from the beginning.
     */
    private long mStartPlayTime; //position to seek to once the player is prepared
    /**
     * Registered in onCreate and unregistered in onDestroy; it pauses playback when headphones go
     * away.
     */
    HeadsetBroadCastReceiver mHeadsetReceiver;
    IntentFilter mHeadsetReceiverFilter;

    /**
     * Implemented by the UI; the service holds at most one listener at a time, set through
     * setListener.
     */
    public interface PodcastPlayerCallback {


        /**
         * Called when Player working and playing some track that have duration @param maxProgress
         * Called periodically to get actual progress
         *
         * @param progress  current player progress
         * @param maxProgress track duration/full-show duration, in milliseconds.
         */
        void onPlayerProgress(ShowRelease currentShow, int progress, int maxProgress, CueTrackData trackData);

        /**
         * Called once before playing start
         */
        void onPlayerStart(ShowRelease currentShow);

        /**
         * Called once before playing paused
         */
        void onPlayerPause(ShowRelease currentShow);

        /**
         * Called once before playing stopped
         */
        void onPlayerStop(ShowRelease currentShow);

        /**
         * Called when error is occurred.
         *
         * @param currentShow  show that was being played.
         */
        void onPlayerError(ShowRelease currentShow);

        /**
         * Called when audio track data not found in DB or file (probably was removed)
         */
        void onPlayerFileNotExist(ShowRelease currentShow);

        /**
         * Called when data is loading from the Media Data Source
         */
        void onPlayerWait(ShowRelease currentShow);

        /**
         * Called player's data source released
         */
        void onPlayerRelease();
    }

    /**
     * Brings a newly attached listener up to date. If the player is released, a saved last-played
     * show is restored paused through an async query, or the listener is told nothing is loaded.
     * Otherwise the progress loop is restarted and the current play or pause state is reported.
     * Passing null only detaches the listener.
     */
    @Override
    public void setListener(PodcastPlayerCallback listener) {
        this.mListener = listener;

        if (mListener != null) {
            if (player.isReleased()) {
                // A null result means no show is saved; handleStop stores null after a show
                // completes.
                AerostatPrefs.LastPlayed lastPlayed = AerostatPrefs.getLastPlayed(this, null);
                if (lastPlayed == null) {
                    mListener.onPlayerRelease();
                } else {
                    restoreLastPlayedShow(lastPlayed);
                }
            } else {
                // The loop may have been stopped by handlePause, so it is restarted so that the
                // listener gets at least one progress update.
                startProgressSender();
                if (player.isPlaying()) {
                    Logger.d(TAG, "MediaPlayer playing");
                    mListener.onPlayerStart(mShow);
                } else {
                    Logger.d(TAG, "MediaPlayer on pause");
                    mListener.onPlayerPause(mShow);
                }
            }
        }
    }

    /**
     * Starting the service, not just binding it, keeps it alive after every client unbinds, until
     * stopSelf is called.
     */
    private static void start(Context context) {
        context.startService(new Intent(context, PodcastPlayerService.class));
    }

    @Override
    public void onCreate() {
        Logger.v(TAG, "PlayerService created");

        mProgressHandler = new Handler();
        mCueFileHandler = new Handler();
        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // setActive on this session follows audio focus in requestAudioFocusIfNeeded and
        // abandonAudioFocus.
        mMediaSession = new MediaSession(getApplicationContext(), TAG);
        mMediaSession.setCallback(new MediaSession.Callback() {
            @Override
            public boolean onMediaButtonEvent(final Intent mediaButtonIntent) {

                String action = mediaButtonIntent.getAction();

                if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {

                    KeyEvent keyEvent =
                            mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    if (keyEvent != null) {
                        PodcastPlayerService.this.onMediaButtonEvent(keyEvent);
                    }
                }

                // Returns true for every intent, including non-media-button ones, so the session's
                // default handling never runs.
                return true;
            }

        });

        // Wired-headset plug events and Bluetooth headset connection changes both reach
        // HeadsetBroadCastReceiver.
        mHeadsetReceiverFilter= new IntentFilter();
        mHeadsetReceiverFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        mHeadsetReceiverFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        mHeadsetReceiver = new HeadsetBroadCastReceiver();
        registerReceiver(mHeadsetReceiver, mHeadsetReceiverFilter);

        // The player is created last, and player callbacks are routed to this service.
        player = PlayerFactory.getPlayer(this);
        player.setListener(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.v(TAG, "PlayerService binded");
        // Binding also starts the service, so playback can continue after the UI unbinds.
        start(this);
        isBinded = true;
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        Logger.v(TAG, "PlayerService onRebind");
        start(this);
        isBinded = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.v(TAG, "PlayerService onStartCommand");
        // Intents sent by start() carry no action and fall through without effect.
        if (intent != null && intent.getAction() != null) {

            switch (intent.getAction()) {
                case MANIPULATION_ACTION_PLAY_PAUSE:
                    Logger.v(TAG, "MANIPULATION_ACTION_PLAY_PAUSE");
                    if (mShow != null) {
                        // If the player is released, this reopens mShow and autoplays it.
                        pauseOrResumePlayer(mShow);
                    }
                    break;
                case MANIPULATION_ACTION_CANCEL:
                    Logger.v(TAG, "MANIPULATION_ACTION_CANCEL");
                    // Pausing rather than releasing keeps the prepared source and position for a
                    // later resume.
                    player.pause();
                    hideNotification();
                    // A bound client still needs the service, so it is stopped only when none is
                    // bound.
                    if (!isBinded) stopSelf();
                    break;
                case MANIPULATION_ACTION_DISCRETE_FORWARD:
                    Logger.v(TAG, "MANIPULATION_ACTION_DISCRETE_FORWARD");
                    discreteForward();
                    break;
                case MANIPULATION_ACTION_DISCRETE_REWIND:
                    Logger.v(TAG, "MANIPULATION_ACTION_DISCRETE_REWIND");
                    discreteRewind();
                    break;
            }
        }

        // The system will not recreate the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    private void onMediaButtonEvent(KeyEvent keyEvent) {
        Logger.v(TAG, "onMediaButtonEvent " + keyEvent);
        // Only key-up is handled, so one press gives one action rather than two.
        if (keyEvent.getAction() != KeyEvent.ACTION_UP) return;

        switch (keyEvent.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                pause();
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (mShow != null) play(mShow);
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            // A single headset button press toggles play and pause.
            case KeyEvent.KEYCODE_HEADSETHOOK:
                if (mShow != null) pauseOrResumePlayer(mShow);
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                // Previous and next are resolved by async queries, so the switch happens when
                // onQueryComplete runs.
                if (mShow != null) takePreviousShow(mShow);
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                if (mShow != null) takeNextShow(mShow);
                break;
        }
    }

    /**
     * Keeps the service started while audio is playing. Returning true makes later binds call
     * onRebind instead of onBind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Logger.v(TAG, "PlayerService unbinded");
        if (player.isPlaying()) {
            Logger.v(TAG, "restart PlayerService");
            start(this);
        }
        isBinded = false;
        return true;
    }

    /**
     * Teardown mirrors onCreate, and the handlers are drained last so no queued progress or cue
     * callbacks run afterwards.
     */
    @Override
    public void onDestroy() {
        Logger.v(TAG, "PlayerService onDestroy");
        unregisterReceiver(mHeadsetReceiver);
        mMediaSession.release();
        hideNotification();
        abandonAudioFocus();
        player.release();
        mProgressHandler.removeCallbacksAndMessages(null);
        mCueFileHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Sets the show, its start position and the autostart flag, begins cue loading, then picks a
     * source and prepares the player; onPrepared later seeks and plays or pauses. A null show is
     * ignored. Example: an unlistened show with 120000 ms saved listening time seeks to 120000
     * once prepared.
     */
    @Override
    public void openShowRelease(ShowRelease showRelease, boolean autoStart, boolean forceNetworkStream) {
        if (showRelease != null) {
            Logger.v(TAG, "openShowRelease = " + showRelease.getNumber());
            mShow = showRelease;
            mStartPlayTime = (showRelease.isListened()) ? 0 : ShowReleaseUtils.getListeningTime(showRelease);
            mShouldStartWhenReady = autoStart;

            startCueFileProcess(mShow);

            // Saved shows use the local document unless forceNetworkStream asks for the remote
            // URL.
            if (showRelease.getSavedStatus() == ShowRelease.STATUS_SAVED) { //was saved on device
                if (forceNetworkStream) { //play from internet or from disk
                    // The previous source is released before preparing the new one.
                    player.release();
                    player.prepare(Uri.parse(showRelease.getFileUrl()));
                } else {
                    DocumentFile file = FileUtils.uriToDocumentFile(Uri.parse(showRelease.getSavedFilePath()), this);
                    // The saved path can point to a file deleted outside the app, so its existence
                    // is checked here.
                    if (file.exists()) { //check if it still exists on disc
                        player.release();
                        player.prepare(file.getUri());
                    } else {
                        // When the file is missing the player is neither released nor prepared;
                        // only the listener is told.
                        if (mListener != null) {
                            Logger.v(TAG, "playFile error! File not exist: " + file.getName());
                            mListener.onPlayerFileNotExist(showRelease);
                        }
                    }
                }
            } else { //stream from internet
                player.release();
                player.prepare(Uri.parse(showRelease.getFileUrl()));
            }
        }
    }

    /**
     * Toggles a prepared player. compareShowTo is used only when the player is released, and is
     * then reopened with autostart, preferring the local file.
     */
    @Override
    public void pauseOrResumePlayer(ShowRelease compareShowTo) {
        if (!player.isReleased()) {
            if (player.isPlaying()) {
                player.pause();
            } else {
                player.play();
            }
        } else {
            openShowRelease(compareShowTo, true, false);
        }
    }

    /**
     * Resumes only a prepared, paused player; when the player is released or already playing, the
     * show is reopened from its saved position.
     */
    public void play(ShowRelease compareShowTo) {
        if (!player.isReleased() && !player.isPlaying()) {
            player.play();
        } else {
            openShowRelease(compareShowTo, true, false);
        }
    }

    /**
     * No-op unless a prepared player is actually playing.
     */
    public void pause() {
        if (!player.isReleased() && player.isPlaying()) {
            player.pause();
        }
    }

    /**
     * Runs on the player's paused callback: it informs the listener, shows the play icon, stops
     * the progress loop and saves the position so it can be restored later.
     */
    private void handlePause() {
        Logger.v(TAG, "PAUSE");

        // On a transient focus loss the intent to play is kept, so AUDIOFOCUS_GAIN in
        // onAudioFocusChange resumes playback automatically.
        if (mLastKnownAudioFocusState != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) { //keep state when we loose focus and play later
            mShouldStartWhenReady = false;
        }

        if (mListener != null) {
            mListener.onPlayerPause(mShow);
        }

        showNotification(false);
        stopProgressSender();
        saveLastPlayed(mShow);
    }

    /**
     * Runs on the player's playing callback; focus is requested first so the media session becomes
     * active before the notification appears.
     */
    private void handleStart() {
        Logger.v(TAG, "RESUME");

        requestAudioFocusIfNeeded();

        mShouldStartWhenReady = true;

        if (mListener != null) {
            mListener.onPlayerStart(mShow);
        }

        showNotification(true);

        startProgressSender();
    }

    /**
     * Runs when a show completes. The saved last-played entry is cleared, then the next show is
     * looked up, and onNewShowTaken either opens it with autostart or tears playback down.
     */
    private void handleStop() {
        Logger.v(TAG, "STOP");
        saveLastPlayed(null);

        if (mListener != null) {
            mListener.onPlayerStop(mShow);
        }

        takeNextShow(mShow);
    }

    /**
     * Saves the position before release, because saveLastPlayed reads it from the player. It then
     * frees focus and the player, and stops the service when no client is bound.
     */
    private void handleError(String errorInfo) {
        Logger.d(TAG, "onPlayerError error: " + errorInfo);

        saveLastPlayed(mShow);

        if (mListener != null) {
            mListener.onPlayerError(mShow);
        }

        showNotification(false);
        abandonAudioFocus();
        player.release();
        if (!isBinded) {
            Logger.v(TAG, "PlayerService [stopSelf]");
            stopSelf();
        }
    }

    @Override
    public PlayerState getCurrentState() {
        return player.getCurrentState();
    }

    /**
     * Example: at 50000 ms this seeks to 65000; the value is passed to seekTo without an upper
     * bound here.
     */
    @Override
    public void discreteForward() {
        Logger.i(TAG, "discreteForward");
        long position = player.getCurrentPosition() + DISCRETE_STEP_MS;
        player.seekTo(position);
        // Pushes progress at once instead of waiting up to 500 ms for the loop.
        updateProgressWithTrackData();
    }

    @Override
    public void discreteRewind() {
        Logger.i(TAG, "discreteRewind");
        long newPosition = player.getCurrentPosition() - DISCRETE_STEP_MS;
        if (newPosition > 0) {
            player.seekTo(newPosition);
        } else {
            player.seekTo(0);
        }
        updateProgressWithTrackData();
    }

    @Override
    public void setProgress(int progress) {
        Logger.i(TAG, "setProgress: " + progress);
        player.seekTo(progress);
        updateProgressWithTrackData();
    }



    /**
     * The state is recorded before the switch so handlePause, which may run from the pause below,
     * sees the new value.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        mLastKnownAudioFocusState = focusChange;
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                Logger.i(TAG, "Focus gain: " + focusChange);
                // Focus regain resumes playback only if it was meant to be running, for example
                // after a transient loss.
                if (mShouldStartWhenReady) {
                    player.play();
                }
                // Restores full volume after a duck; this runs on every gain.
                player.setVolume(VOLUME_NORMAL);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                Logger.i(TAG, "Focus loss: " + focusChange);
                player.setVolume(VOLUME_DUCK);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                Logger.i(TAG, "Focus loss: " + focusChange);
                player.pause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                Logger.i(TAG, "Focus loss: " + focusChange);
                // A permanent loss gives focus up, so handleStart requests it again on the next
                // play.
                abandonAudioFocus();
                player.pause();
                break;
        }
    }

    /**
     * Requests music-stream focus only when not already held; a granted request also activates the
     * media session so it receives media buttons.
     */
    private void requestAudioFocusIfNeeded() {
        if (isAudioFocusGranted) {
            return;
        }
        int result = mAudioManager.requestAudioFocus(this,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);

        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Logger.d(TAG, "requestAudioFocusIfNeeded granted");
            mMediaSession.setActive(true);
            isAudioFocusGranted = true;
        } else if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
            Logger.d(TAG, "said failed");
            mMediaSession.setActive(false);
            isAudioFocusGranted = false;
        }
    }

    private void abandonAudioFocus() {
        if (mAudioManager != null) {
            mAudioManager.abandonAudioFocus(this);
        }
        mMediaSession.setActive(false);
        isAudioFocusGranted = false;
    }

    /**
     * Reschedules itself every 500 ms while mUpdateProgress is true; after stopProgressSender, at
     * most one pending run executes and then stops the chain.
     */
    private final Runnable mProgressUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            if (mUpdateProgress) {
                updateProgressWithTrackData();
                mProgressHandler.postDelayed(mProgressUpdateRunnable, 500);
            }
        }
    };

    private void startProgressSender() {
        Logger.i(TAG, "startProgressSender");
        mUpdateProgress = true;
        mProgressHandler.post(mProgressUpdateRunnable);
    }

    private void stopProgressSender() {
        Logger.i(TAG, "stopProgressSender");
        mUpdateProgress = false;
    }

    /**
     * Sends position, duration and the matching cue track, with both times narrowed from long to
     * int. getCueData may refresh the notification when the track changes.
     */
    private void updateProgressWithTrackData() {
        if (mListener != null) {
            long positionMS = player.getCurrentPosition();
            mListener.onPlayerProgress(mShow, (int) positionMS, (int) player.getDuration(), getCueData((int) positionMS));
        }
    }

    /**
     * On Android O and later the channel must exist before posting, so it is created, without
     * vibration or sound, each time. startForeground then posts the notification and keeps the
     * service in the foreground.
     */
    private void showNotification(boolean showPause) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID, getString(R.string.notification_player_channel),
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            notificationChannel.enableVibration(false);
            notificationChannel.setSound(null, null);
            final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
        Notification notification = createNotification(showPause, mCurrentTrackData);
        safeStartForeground(NOTIFICATION_ID, notification);
    }

    /**
     * Leaves the foreground state and removes the notification.
     */
    private void hideNotification() {
        stopForeground(true);
    }

    /**
     * Rebuilds the notification with the new track title while keeping the icon that matches
     * whether the player is playing.
     */
    private void updateNotification(CueTrackData data) {
        Notification notification = createNotification(player.isPlaying(), data);
        safeStartForeground(NOTIFICATION_ID, notification);
    }

    /**
     * playerPause true means the player is playing, so a pause button is shown. mShow must be set,
     * since its number and name fill the title.
     */
    private Notification createNotification(boolean playerPause, CueTrackData trackData) {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int flag = 0;
        // FLAG_IMMUTABLE exists from API 23 (M); older versions pass 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flag = PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, flag);

        // All four service intents use request code 0 but differ in action, so each gets its own
        // PendingIntent.
        PendingIntent pendingPausePlayIntent = PendingIntent.getService(this, 0, getPlayPauseIntent(this), flag);
        PendingIntent pendingForwardIntent = PendingIntent.getService(this, 0, getForwardIntent(this), flag);
        PendingIntent pendingRewindIntent = PendingIntent.getService(this, 0, getRewindIntent(this), flag);
        PendingIntent pendingCancelIntent = PendingIntent.getService(this, 0, getCancelIntent(this), flag);
        final int playPauseIconResId = playerPause ? R.drawable.ic_notif_pause_bars : R.drawable.ic_notif_play_arrow;
        final int playPauseIconLargeResId = playerPause ? R.drawable.ic_notif_pause_large : R.drawable.ic_notif_play_large;
        // The status bar icon follows the opposite pattern: the play icon while playing, the pause
        // icon while paused.
        final int iconResId = playerPause ? R.drawable.ic_notification_play : R.drawable.ic_notification_pause;
        // The collapsed view receives a null rewind intent; only the expanded layout wires rewind.
        RemoteViews smallView = createNotificationRemoteViews(false, playPauseIconResId, playPauseIconLargeResId, mShow.getNumber(), mShow.getName(), trackData, pendingPausePlayIntent, pendingForwardIntent, null, pendingCancelIntent);
        RemoteViews bigView = createNotificationRemoteViews(true, playPauseIconResId, playPauseIconLargeResId, mShow.getNumber(), mShow.getName(), trackData, pendingPausePlayIntent, pendingForwardIntent, pendingRewindIntent, pendingCancelIntent);
        Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(iconResId)
                .setContentIntent(pendingIntent)
                .setAutoCancel(false)
                .setOngoing(true)
                .build();
        // The custom layouts are set directly on the built Notification instead of through the
        // builder.
        notification.contentView = smallView;
        notification.bigContentView = bigView;

        return notification;
    }

    /**
     * Fills one of two layouts with show and track text and click targets. The small and large
     * play/pause buttons share one intent, and rewind is attached only when isBig is true.
     */
    private RemoteViews createNotificationRemoteViews(boolean isBig, int playPauseIconResId, int playPauseIconLargeResId,
                                                      int showNumber, String showName, CueTrackData trackData,
                                                      PendingIntent pendingPausePlayIntent, PendingIntent pendingForwardIntent,
                                                      PendingIntent pendingRewindIntent, PendingIntent pendingCancelIntent) {

        int layoutId = isBig ? R.layout.view_notification_extended : R.layout.view_notification;

        RemoteViews rv = new RemoteViews(getPackageName(), layoutId);


        // Without a matching cue entry a placeholder string is shown in place of the track line.
        if (trackData == null) {
            rv.setTextViewText(R.id.notif_trackname, getString(R.string.player_no_track_data_text));
        } else {
            String trackTitle = trackData.getPerformer() + " – " + trackData.getTitle();
            rv.setTextViewText(R.id.notif_trackname, trackTitle);
        }

        // Example: show 312 named "Spring" is shown as "312 – Spring".
        rv.setTextViewText(R.id.notif_title, showNumber + " – " + showName);

        rv.setImageViewResource(R.id.notif_play_pause, playPauseIconResId);
        rv.setImageViewResource(R.id.notif_play_pause_large, playPauseIconLargeResId);

        rv.setOnClickPendingIntent(R.id.notif_play_pause, pendingPausePlayIntent);
        rv.setOnClickPendingIntent(R.id.notif_play_pause_large, pendingPausePlayIntent);
        rv.setOnClickPendingIntent(R.id.notif_forward, pendingForwardIntent);
        if (isBig) {
            rv.setOnClickPendingIntent(R.id.notif_rewind, pendingRewindIntent);
        }
        rv.setOnClickPendingIntent(R.id.notif_close, pendingCancelIntent);

        return rv;
    }

    private static Intent getPlayPauseIntent(Context context) {
        Intent intent = new Intent(context, PodcastPlayerService.class);
        intent.setAction(MANIPULATION_ACTION_PLAY_PAUSE);
        return intent;
    }


    private static Intent getForwardIntent(Context context) {
        Intent intent = new Intent(context, PodcastPlayerService.class);
        intent.setAction(MANIPULATION_ACTION_DISCRETE_FORWARD);
        return intent;
    }

    private static Intent getRewindIntent(Context context) {
        Intent intent = new Intent(context, PodcastPlayerService.class);
        intent.setAction(MANIPULATION_ACTION_DISCRETE_REWIND);
        return intent;
    }

    private static Intent getCancelIntent(Context context) {
        Intent intent = new Intent(context, PodcastPlayerService.class);
        intent.setAction(MANIPULATION_ACTION_CANCEL);
        return intent;
    }

    /**
     * Resets cue state for the new show and parses its cue data on the executor. The result is
     * posted back to the main thread and kept only if the same show is still current, so a slow
     * load for an earlier show cannot overwrite newer data.
     */
    private void startCueFileProcess(final ShowRelease showRelease) {
        mCueTrackDataArray = null;
        mCurrentTrackData = null;
        // Drops any result still queued from an earlier show's load.
        mCueFileHandler.removeCallbacksAndMessages(null);

        final Runnable cueDataRunnable = new Runnable() {
            @Override
            public void run() {
                try {

                    final List<CueTrackData> result = CueHelper.getCueData(showRelease);

                    mCueFileHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Shows are compared by number, since mShow may be a different object
                            // by the time the load finishes.
                            if (mShow != null && mShow.getNumber() == showRelease.getNumber()) {
                                mCueTrackDataArray = result;
                            }
                        }
                    });
                } catch (Exception e) {
                    Logger.e(TAG, "cueDataRunnable FAIL! " + e);
                    // On any parse failure the cue file for that show is deleted.
                    CueHelper.deleteCueFile(showRelease);
                }
            }
        };

        mExecutor.execute(cueDataRunnable);
    }

    /**
     * Start is inclusive and stop exclusive. Example: for a track spanning 60000–180000, time
     * 180000 matches the next track. The cached track is checked first; otherwise the list is
     * scanned in order. Null is returned while the list is unloaded or no range matches, and the
     * cache keeps its old value.
     */
    private CueTrackData getCueData(int playerTime) {
        if (mCurrentTrackData != null &&
                playerTime >= mCurrentTrackData.getStartTime() &&
                playerTime < mCurrentTrackData.getStopTime()) {
            return mCurrentTrackData;
        }
        if (mCueTrackDataArray != null) {
            for (CueTrackData trackData : mCueTrackDataArray) {
                if (playerTime >= trackData.getStartTime() &&
                        playerTime < trackData.getStopTime()) {
                    return onNewTrackData(trackData);
                }
            }
        }
        return null;
    }

    /**
     * The only place the notification changes track title during playback, so it refreshes only
     * when a new range is entered.
     */
    private CueTrackData onNewTrackData(CueTrackData trackData) {
        mCurrentTrackData = trackData;
        updateNotification(mCurrentTrackData);
        return mCurrentTrackData;
    }

    /**
     * Queries the whole show table in playlist order. In the FAVORITES or SAVED playlist the query
     * is narrowed only when the current show itself is a favorite or saved, so the current show is
     * always among the rows. onQueryComplete then steps back from it.
     */
    private void takePreviousShow(ShowRelease showRelease) {
        if (mQueryHandler == null) {
            mQueryHandler = new ShowReleaseAsyncQueryHandler(getContentResolver(), new WeakReference<>(this));
        }

        // The sort direction comes from the playlist preference, so "previous" means the
        // neighbouring row in the displayed order, not a lower number.
        String sortOrder = "show_number" + (AerostatPrefs.getSortPlaylist(this) ? " ASC" : " DESC");
        String selection = null;

        switch (AerostatPrefs.getCurrentPlaylist(this)) {
            case FAVORITES:
                selection = showRelease.isFavorite() ? "show_favorite = 1" : null;
                break;
            case SAVED:
                selection = showRelease.getSavedStatus() == ShowRelease.STATUS_SAVED ? "show_saved_status != 0" : null;
                break;
            default:
                selection = null;
                break;
        }

        mQueryHandler.startQuery(QUERY_PREVIOUS_SHOW_TOKEN, showRelease, Contract.ShowReleaseTable.CONTENT_URI,
                null, selection, null, sortOrder);
    }

    /**
     * Same query as takePreviousShow under the next-show token; onQueryComplete steps forward from
     * the current show instead.
     */
    private void takeNextShow(ShowRelease showRelease) {
        if (mQueryHandler == null) {
            mQueryHandler = new ShowReleaseAsyncQueryHandler(getContentResolver(), new WeakReference<>(this));
        }

        String sortOrder = "show_number" + (AerostatPrefs.getSortPlaylist(this) ? " ASC" : " DESC");
        String selection = null;


        switch (AerostatPrefs.getCurrentPlaylist(this)) {
            case FAVORITES:
                selection = showRelease.isFavorite() ? "show_favorite = 1" : null;
                break;
            case SAVED:
                selection = showRelease.getSavedStatus() == ShowRelease.STATUS_SAVED ? "show_saved_status != 0" : null;
                break;
            default:
                selection = null;
                break;
        }

        mQueryHandler.startQuery(QUERY_NEXT_SHOW_TOKEN, showRelease, Contract.ShowReleaseTable.CONTENT_URI,
                null, selection, null, sortOrder);
    }

    /**
     * A null show means the playlist has no next entry. Everything is released, and the service
     * stops when unbound; otherwise the new show autoplays.
     */
    private void onNewShowTaken(ShowRelease showRelease) {
        Logger.d(TAG, "onNewShowTaken");
        if (showRelease == null) {  //We have reached the end of playlist. Just stop playback
            if (mListener != null) {
                mListener.onPlayerRelease();
            }
            stopProgressSender();
            hideNotification();
            abandonAudioFocus();
            player.release();
            if (!isBinded) {
                Logger.v(TAG, "PlayerService [stopSelf]");
                stopSelf();
            }
        } else {
            openShowRelease(showRelease, true, false);
        }
    }

    /**
     * Holds the service only weakly, so a pending query does not keep a destroyed service in
     * memory; results are dropped if it has been collected.
     */
    private static class ShowReleaseAsyncQueryHandler extends AsyncQueryHandler {

        private WeakReference<PodcastPlayerService> mServiceWeakReference;

        public ShowReleaseAsyncQueryHandler(ContentResolver cr, WeakReference<PodcastPlayerService> serviceWeakReference) {
            super(cr);
            mServiceWeakReference = serviceWeakReference;
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            if (mServiceWeakReference != null) {
                PodcastPlayerService service = mServiceWeakReference.get();

                if (service != null) {
                    switch (token) {
                        // Scans to the row whose number matches the cookie, then moves one row
                        // forward. Example: order 5, 4, 3 with current 4 gives 3. If the current
                        // show is last or absent, nextShow stays null and playback stops.
                        case QUERY_NEXT_SHOW_TOKEN:
                            ShowRelease nextShow = null;
                            if (cursor.moveToFirst()) {
                                boolean found = false;
                                ShowRelease pivotShow = (ShowRelease) cookie;
                                do {
                                    if (Contract.ShowReleaseTable.getShowInfo(cursor).getNumber() == pivotShow.getNumber())
                                        found = true;
                                } while (!found && cursor.moveToNext());
                                if (found && cursor.moveToNext()) {
                                    nextShow = Contract.ShowReleaseTable.getShowInfo(cursor);
                                }
                            }
                            service.onNewShowTaken(nextShow);
                            break;
                        // Opens the saved show paused if its row still exists; when the row is
                        // gone nothing happens.
                        case QUERY_LAST_PLAYED_TOKEN:
                            AerostatPrefs.LastPlayed lastPlayed = (AerostatPrefs.LastPlayed) cookie;
                            if (cursor.moveToFirst() && lastPlayed != null) {
                                service.onLastPlayedShowRestored(Contract.ShowReleaseTable.getShowInfo(cursor),lastPlayed.playedTime);
                            }
                            break;
                        // Moves one row back from the current show; if it is first or absent,
                        // onNewShowTaken is not called and playback carries on unchanged.
                        case QUERY_PREVIOUS_SHOW_TOKEN:
                            if (cursor.moveToFirst()) {
                                boolean found = false;
                                ShowRelease pivotShow = (ShowRelease) cookie;
                                do {
                                    if (Contract.ShowReleaseTable.getShowInfo(cursor).getNumber() == pivotShow.getNumber())
                                        found = true;
                                } while (!found && cursor.moveToNext());
                                if (found && cursor.moveToPrevious()) {
                                    service.onNewShowTaken(Contract.ShowReleaseTable.getShowInfo(cursor));
                                }
                            }
                            break;
                    }
                }
            }
            // The cursor is closed for every token, including when the service has been collected.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Looks up the saved show by number; the LastPlayed cookie comes back to onQueryComplete.
     */
    private void restoreLastPlayedShow(AerostatPrefs.LastPlayed lastPlayed) {
        if (mQueryHandler == null) {
            mQueryHandler = new ShowReleaseAsyncQueryHandler(getContentResolver(), new WeakReference<>(this));
        }
        mQueryHandler.startQuery(QUERY_LAST_PLAYED_TOKEN, lastPlayed, Contract.ShowReleaseTable.buildShowUri(lastPlayed.showNumber),
                null, null, null, null);
    }

    /**
     * playedTime is only logged; the start position comes from the show's listening time inside
     * openShowRelease, and the show opens paused.
     */
    private void onLastPlayedShowRestored(ShowRelease showRelease, int playedTime) {
        Logger.d(TAG, "onLastPlayedShowRestored playedTime: " + playedTime);
        if (showRelease == null) {
            mListener.onPlayerRelease();
        } else {
            openShowRelease(showRelease, false, false);
        }
    }



    /**
     * Stores the show number and the current position in ms, or clears the entry when given null.
     */
    private void saveLastPlayed(ShowRelease showRelease) {
        AerostatPrefs.putLastPlayed(this, showRelease != null ? new AerostatPrefs.LastPlayed(showRelease.getNumber(), (int) player.getCurrentPosition()) : null);
    }

    /**
     * Hands in-process clients the service as a PlayerManipulationInterface.
     */
    public class LocalBinder extends Binder {
        public PlayerManipulationInterface getService() {
            return PodcastPlayerService.this;
        }
    }

    @Override
    public void onCompletion() {
        handleStop();
    }

    @Override
    public void onPlaying() {
        handleStart();
    }

    @Override
    public void onPaused() {
        handlePause();
    }

    /**
     * Seeks before starting so playback resumes from the saved position; when autostart is off,
     * pause is called so the prepared show stays paused.
     */
    @Override
    public void onPrepared() {
        if (mStartPlayTime > 0) {
            player.seekTo(mStartPlayTime);
            updateProgressWithTrackData();
        }
        if (mShouldStartWhenReady) {
            player.play();
        } else {
            player.pause();
        }
    }

    @Override
    public void onPreparing() {
        if (mListener != null) {
            mListener.onPlayerWait(mShow);
        }
    }

    @Override
    public void onError(String errorInfo) {
        handleError(errorInfo);
    }

    /**
     * Any exception from startForeground is logged and swallowed, so a refused foreground start
     * does not crash playback.
     */
    private void safeStartForeground(int id, Notification notification) {
        try {
            startForeground(id, notification);
        } catch (Exception e) {
            Logger.logToCrashlytics("Failed to startForeground", e);
        }
    }


    /**
     * Pauses on headphone loss so audio does not switch to the speaker.
     */
    private class HeadsetBroadCastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Logger.i(TAG, "HeadsetBroadCastReceiver. action: " + action);


            if (action.compareTo(Intent.ACTION_HEADSET_PLUG) == 0) {
                // A state extra of 0 means the wired headset was unplugged; plug-in events are
                // ignored.
                int state = intent.getIntExtra("state", 0);
                if (state == 0) {
                    if (player.isPlaying()) {
                        player.pause();
                    }
                }
            }

            else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                int bluetoothState = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, 0);
                // A Bluetooth headset disconnect pauses without checking whether the player is
                // playing.
                if (bluetoothState == BluetoothHeadset.STATE_DISCONNECTED) {
                    Logger.i(TAG, "STATE_DISCONNECTED");
                    player.pause();
                }
            }
        }
    }
}
