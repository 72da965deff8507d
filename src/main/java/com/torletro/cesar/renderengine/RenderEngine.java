/*
 * Plays a movie made of time-ordered video and audio segments on a dedicated render thread, with
 * video following the audio clock. Callers post commands (prepare, play, pause, seek, fast seek,
 * stop) into one shared command slot. The RenderEngineThread takes each command, snapshots the
 * movie and segment lists under mSegmentLock, drives the video and audio iterators and reports
 * results through the event listener. With no command pending in play status, each pass compares
 * the current frame time with the audio position to wait, show the next frame, drop frames or seek
 * video only; in other statuses the thread blocks until the next command. prepare sets the frame
 * and segment position that play then advances from.
 */
package com.torletro.cesar.renderengine;

import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.Surface;

import com.torletro.cesar.editingmanager.EditingManager;
import com.torletro.cesar.movie.Movie;
import com.torletro.cesar.movie.Segment;
import com.torletro.cesar.renderengine.audio.AudioIterator;
import com.torletro.cesar.renderengine.audio.AudioIteratorConfig;

import java.util.List;

public class RenderEngine {
    private static final String TAG = "RenderEngine";
    private static final boolean RenderThreadLog = true;
    private static final boolean RenderThreadLogDebug = false;

    /**
     * Results of calculatePlayAction, which the play branch of doRun dispatches on.
     */
    private static final int PLAY_ACTION_COMPLETE   = 0;
    private static final int PLAY_ACTION_WAIT       = 1;
    private static final int PLAY_ACTION_NEXTFRAME  = 2;
    private static final int PLAY_ACTION_DROPFRAME  = 3;
    private static final int PLAY_ACTION_SEEKVIDEO  = 4;

    // Event from Render Engine
    public static final int RENDER_NOP = 0;
    /**
     * The render thread sends RENDER_PREPARED, RENDER_SEEK_COMPLETE and RENDER_PLAYBACK_COMPLETE
     * as the event argument of onEvent, always with arg1 of 0.
     */
    public static final int RENDER_PREPARED = 1;
    public static final int RENDER_PLAYBACK_COMPLETE = 2;
    public static final int RENDER_SEEK_COMPLETE = 4;
    /**
     * Production events use their own range starting at 500 (500, 501, 502), well apart from the
     * small playback codes.
     */
    public static final int RENDER_PRODUCTION_PROGRESS = 5 * 100;
    public static final int RENDER_PRODUCTION_PREPARED = 5 * 100 + 1;
    public static final int RENDER_PRODUCTION_COMPLETE = 5 * 100 + 2;

    /**
     * Serves both as the command kind posted through setCommand and as the engine status; the
     * render thread copies the play, pause and seek values into the status when it handles them.
     */
    enum RenderStatus { // Status for Render Engine
        RENDER_STATUS_NONE,
        RENDER_STATUS_PREPARE, // prefetch frame for video iterator
        RENDER_STATUS_READY, // Ready Status
        RENDER_STATUS_PAUSE,
        RENDER_STATUS_PLAY,
        RENDER_STATUS_SEEK,
        /**
         * Posted by the render thread itself when video falls too far behind audio; it repositions
         * video only and restarts audio afterwards.
         */
        RENDER_STATUS_SEEK_VIDEO_ONLY,
        RENDER_STATUS_TERMINATED,
        /**
         * Handled like RENDER_STATUS_SEEK, except that prepareNext is asked for fast decoding.
         */
        RENDER_STATUS_FASTSEEK,
    }

    // Render Engine Command
    static class RenderCommand {
        /**
         * RENDER_STATUS_NONE here means the slot is empty; isNoCmd tests for that.
         */
        RenderStatus cmd;
        long arg; // time parameter for the command
        final RenderEngine engine; // class RenderEngine

        RenderCommand(RenderEngine engine) {
            this.engine = engine;
            cmd = RenderStatus.RENDER_STATUS_NONE;
            arg = 0;
        }
    };

    /**
     * Created once by startRenderEngineThread; setCommand compares the calling thread with it so
     * the render thread never waits for the slot that only it empties.
     */
    private RenderEngineThread mThread = null;
    /**
     * Set only by doTerminate; the run loop exits once it is true, and setCommand stops waiting
     * for the slot.
     */
    boolean mTerminated = false; // Whether the Render Engine is terminated. Once it is set to true, RenderEngine cannot be used
    private RenderStatus mStatus = RenderStatus.RENDER_STATUS_NONE; // Render Status. Access via the getStatus() and setStatus() methods
    /**
     * mCmd is both the single pending-command slot and the monitor that setCommand, waitNextCmd,
     * getCommand and waitCmd lock and wait on, so posting a command wakes any wait in the render
     * thread.
     */
    final RenderCommand mCmd = new RenderCommand(this); // command from caller to render engine
                                                        //   Including prepare, play, pause, seek
    Movie mMovie = null; // The movie to be rendered
    /**
     * The segments are treated as ordered by end time: the last one's end gives the duration, and
     * the first whose end reaches a time is chosen for it.
     */
    List<Segment> mVideoSegments = null; // Per-segment data structure used to play video
    List<Segment> mAudioSegments = null; // Per-segment data structure used to play audio
    OnEventListener mOnEventListener = null; // Listener when there are new events.

    /**
     * Shared by both iterators; all three are built in the constructor, then stopped and set to
     * null by doTerminate.
     */
    ResourceCacheManager mResourceCacheManager = null;
    VideoIterator mVideoIterator = null;
    AudioIterator mAudioIterator = null;

    // Synchronization
    final Object mSegmentLock = new Object(); // Guards mMovie/mVideoSegments/mAudioSegments
    private final Object mStatusLock = new Object(); // Guards mStatus

    private long mPrevAudioPosUs = -1;
    private long mPrevAudioTime = 0;

    /**
     * How far before the current segment's end doVideoPreload hands the next segment to the video
     * iterator; with the default 0 it happens only once the position reaches that end.
     */
    long mLeadPrepareTimeUs = 0;
    /**
     * Set by the video renderer's init callback; PREPARE polls it every 10 ms and does not
     * continue until it is true.
     */
    boolean mVideoRendererInitDone = false;

    public interface OnEventListener { // Event Listener
        /**
         * Every call in this class ignores the returned boolean.
         */
        boolean onEvent(RenderEngine engine, Movie movie, int event, int arg1);
    }

    /**
     * Builds one ResourceCacheManager for both iterators and brings the audio side up in the order
     * initialAudioRenderer, startAudioRenderer, start. It registers the init-done callback that
     * PREPARE waits on, then starts the render thread, so commands can be posted as soon as the
     * constructor returns.
     */
    public RenderEngine(boolean useGLSystem, EditingManager.Mode mode) {
        // Create a ResourceCacheManager for this RenderEngine
        mResourceCacheManager = new ResourceCacheManager();

        // Create a VideoIterator based on the given useGLSystem flag and ResourceCacheManager
        mVideoIterator = new VideoIterator(useGLSystem, mode.isProduction(), mResourceCacheManager);

        // Create a AudioIterator based on the given AudioIteratorConfig and ResourceCacheManager
        mAudioIterator = new AudioIterator(new AudioIteratorConfig(), mResourceCacheManager);
        mAudioIterator.initialAudioRenderer();
        mAudioIterator.startAudioRenderer();
        mAudioIterator.start();

        // Registered before the render thread starts, so no PREPARE can be handled before this
        // callback is in place.
        mVideoIterator.setVideoRendererListener(new VideoIterator.VideoRendererListener.Base() {
            @Override
            public void onInitDone() {
                mVideoRendererInitDone = true;
            }
        });

        startRenderEngineThread();
    }

    public void setOnEventCallbackListener(OnEventListener l) {
        mOnEventListener = l;
    }

    public void setViewSize(int width, int height) {
        mVideoIterator.setViewSize(width, height);
    }

    /**
     * Hands both surfaces to the video iterator and starts its GL rendering right away.
     */
    public void setSurface(SurfaceTexture videoSurface, Surface presentSurface) {
        mVideoIterator.setSurface(videoSurface, presentSurface);
        mVideoIterator.startGLRender();
    }

    /**
     * All three references change together under the lock, so the snapshot taken when the next
     * command is handled never mixes an old movie with new segments. The lists are stored as
     * given, and play keeps using the previous snapshot until a new command arrives.
     */
    public void updateMovie(Movie movie, List<Segment> videoSegments, List<Segment> audioSegments) {
        synchronized (mSegmentLock) {
            this.mMovie = movie;
            this.mVideoSegments = videoSegments;
            this.mAudioSegments = audioSegments;
        }
    }

    /**
     * Only the first call creates a thread; later calls do nothing, even after termination,
     * because mThread stays set.
     */
    public void startRenderEngineThread() {
        Log.i(TAG, "startRenderEngineThread");
        if (mThread == null) {
            mThread = new RenderEngineThread(this);
            mThread.start();
        }
    }

    /**
     * The render thread reports completion with RENDER_PREPARED.
     */
    public void prepare(long seekUs) {
        setCommand(RenderStatus.RENDER_STATUS_PREPARE, seekUs); //   prefetch frames in video iterator at the given seekUs time
    }

    public void start() {
        setCommand(RenderStatus.RENDER_STATUS_PLAY, 0); //   switch to play status
    }

    /**
     * Only posts the command; the render thread releases the iterators and the cache later, and
     * after that the engine cannot run again.
     */
    public void stop() {
        setCommand(RenderStatus.RENDER_STATUS_TERMINATED, 0); //   terminate the Render Engine
    }

    public void pause() {
        setCommand(RenderStatus.RENDER_STATUS_PAUSE, 0); //   switch to pause status
    }

    /**
     * Completion is reported as RENDER_SEEK_COMPLETE; setCommand drops a request that repeats the
     * pending seek with the same time.
     */
    public void seekTo(long seekUs) {
        setCommand(RenderStatus.RENDER_STATUS_SEEK, seekUs); //   seek to the given time in microseconds
    }

    public void fastseekTo(long seekUs) {
        setCommand(RenderStatus.RENDER_STATUS_FASTSEEK, seekUs); //   seek to the given time in microseconds
    }

    /**
     * Reflects the status the render thread has set, not the pending command: it turns true only
     * once PLAY is handled, and is false during a seek, while the status holds the seek kind.
     */
    public boolean isPlaying() {
        synchronized (mStatusLock) {
            return (mStatus == RenderStatus.RENDER_STATUS_PLAY);
        }
    }

    final RenderStatus getStatus() { // Render Engine Status
        synchronized (mStatusLock) {
            return mStatus;
        }
    }

    final void setStatus(RenderStatus stat) {
        synchronized (mStatusLock) {
            mStatus = stat;
        }
    }

    /**
     * Only video segments decide the length; with no video segments it is 0.
     */
    public long getDuration() { // Get the movie duration. The duration of the movie is decided by the segment(s)
        long result = 0;
        synchronized (mSegmentLock) {
            if (mVideoSegments != null && mVideoSegments.size() > 0)
                result = (long) mVideoSegments.get(mVideoSegments.size() - 1).getEndTime();
        }

        return result;
    }

    // Get the movie current position. If at end of audio, return the movie duration.
    // Otherwise, return the current position of the AudioIterator
    public long getCurrentPosition() {
        // Example: with a duration of 10,000,000 us, audio at 10,020,000 us and at end of stream
        // gives 10,000,000; past the duration but not at end of stream, the raw audio position is
        // returned.
        long currPos = 0;
        if (mAudioIterator == null)
            currPos = 0;
        else if (mAudioIterator.getCurrPosition() > getDuration()
                && mAudioIterator.isEndOfStream()) {
                currPos = getDuration();
        } else {
            currPos = mAudioIterator.getCurrPosition();
        }

        return currPos;
    }

    /**
     * Fixed at 30, which sets the frame and microsecond conversions used everywhere: frame 45 is
     * 1,500,000 us, and one frame is 33,333 us after integer division.
     */
    int getFrameRate() { // Frame Rate
        return 30;
    }

    /**
     * Posts a command into the single slot and wakes the render thread. Callers other than the
     * render thread wait until a pending command of another kind has been taken; a command of the
     * same kind overwrites the pending one.
     */
    final void setCommand(RenderStatus cmd, long arg) {
        synchronized (mCmd) {
            // Drop a seek that repeats the pending one
            if (cmd == RenderStatus.RENDER_STATUS_SEEK || cmd == RenderStatus.RENDER_STATUS_FASTSEEK || cmd == RenderStatus.RENDER_STATUS_SEEK_VIDEO_ONLY) {
                // Only an identical kind and time is dropped; a seek of the same kind to a
                // different time ends the wait at once and replaces the pending seek.
                if (mCmd.cmd == cmd && mCmd.arg == arg) {
                    Log.w(TAG, "seek inprogress, drop new command !" + cmd.toString() + " last: " + Long.toString(mCmd.arg) + ", new: " + Long.toString(arg));
                    return;
                }
            }
            // A pending command of another kind goes to the render thread first, so a command
            // given right after another (repeat's seek, then play) does not replace it.
            while (!isNoCmd(mCmd) && mCmd.cmd != cmd && Thread.currentThread() != mThread && !mTerminated) {
                try {
                    // Polls every 10 ms, because getCommand clears the slot without notifying;
                    // wait releases the monitor so the render thread can take the pending command.
                    mCmd.wait(10);
                } catch (InterruptedException e) {
                    // An interrupt ends the wait, and the command is still written over whatever
                    // is pending.
                    break;
                }
            }
            RenderLogI("setCommand " + cmd + " " + arg);
            mCmd.cmd = cmd;
            mCmd.arg = arg;
            // notifyAll wakes the render thread if it is blocked in waitNextCmd or waitCmd, even while
            // another caller waits above for the slot.
            mCmd.notifyAll();  // Notify the RenderEngine that a command is sent to it
            RenderLogI("setCommand " + cmd + " " + arg + " done");
        }
    }

    /**
     * Blocks only if the slot is empty on entry, and returns after a single wake-up with no
     * re-check; doRun then tests the slot again. An interrupt is logged and returns too.
     */
    final void waitNextCmd() {
        synchronized (mCmd) {
            if (isNoCmd(mCmd)) {
                RenderLogI("waitNextCmd");
                try {
                    mCmd.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            RenderLogI("waitNextCmd done");
        }
    }

    /**
     * Copying and clearing under the same lock means a command posted by setCommand cannot land
     * between the read and the clear and be lost. The cleared slot also lets waiting callers of
     * setCommand continue on their next 10 ms poll.
     */
    RenderCommand getCommand() { // Get the new command sent to the RenderEngine if any
        synchronized (mCmd) {
            RenderCommand newCmd = new RenderCommand(this);
            newCmd.cmd = mCmd.cmd;
            newCmd.arg = mCmd.arg;
            mCmd.cmd = RenderStatus.RENDER_STATUS_NONE; // Once the command is gotten, clear mCmd.cmd
            return newCmd;
        }
    }

    // Return false if any command is sent to the RenderEngine since it is not set back to RenderStatus.RENDER_STATUS_NONE
    boolean isNoCmd(RenderCommand argCmd) {
        return argCmd.cmd == RenderStatus.RENDER_STATUS_NONE;
    }

    /**
     * Both helpers log at info level; RenderLogD stays silent while RenderThreadLogDebug is false.
     */
    static void RenderLogI(String msg) {
        if (RenderThreadLog)
            Log.i(TAG, msg);
    }

    static void RenderLogD(String msg) {
        if (RenderThreadLogDebug)
            Log.i(TAG, msg);
    }

    /**
     * A plain field write; the render thread reads it on each call to doVideoPreload.
     */
    public void setLeadPrepareTimeUs(long argLeadPrepareTimeUs) {
        mLeadPrepareTimeUs = argLeadPrepareTimeUs;
    }

    // This class manages timeline for each segment of one movie
    // Including A/V Playback, A/V Prepare (Prefetch), Seek
    static class RenderEngineThread extends Thread {
        final RenderEngine engine;

        /**
         * Set after a frame has been shown and the next one prepared, so the following play pass
         * advances currFrameIndex by one; it stays false while waiting, so the same frame time is
         * checked again.
         */
        boolean bNextFrame = true;
        Movie currMovie = null;
        List<Segment> currVideoSegments = null;
        List<Segment> currAudioSegments = null;
        int currFrameIndex = 0;
        /**
         * -1 means none. nextVideoSegmentIndex stays -1 until doVideoPreload hands a next segment
         * to the video iterator, and each play pass tries again while it is -1.
         */
        int currVideoSegmentIndex = -1;
        int nextVideoSegmentIndex = -1;

        public RenderEngineThread(RenderEngine renderEngine) {
            super("RenderEngineThread");
            engine = renderEngine;
            // Replaces the name passed to the superclass constructor.
            this.setName("RenderEngine");
        }

        /**
         * Any Throwable from one pass is reported through ErrorHandler, and a pause is posted, so
         * the loop carries on in paused state instead of ending the thread. Because this is the
         * render thread, that pause never waits for the slot.
         */
        public void run() {
            while (! engine.mTerminated) { // If the RenderEngine is not terminated
                try {
                    doRun();
                } catch (Throwable tr) {
                    Log.e(TAG, "RenderEngineThread Throwable!" + tr);
                    tr.printStackTrace();
                    ErrorHandler.handle(ErrorHandler.makeErrorDetailInfo(ErrorHandler.Error.MEDIA_ERROR_UNKNOWN, ErrorHandler.Extra.EXTRA_NONE, "RenderEngineThread Throwable!"));
                    engine.pause();
                }
            }
            Log.w(TAG, "RenderEngine END"); // If the RenderEngine is terminated
        }

        /**
         * One pass: handles a pending command if there is one; otherwise acts on the current
         * status.
         */
        private void doRun() {
            if (! engine.isNoCmd(engine.mCmd)) { // If there is any commend sent to the RenderEngine
                RenderCommand currCmd = engine.getCommand(); // Set mCmd.cmd to RenderStatus.RENDER_STATUS_NONE and get the new command into currCmd
                // Snapshot of the lists the caller set, used by this command and by the following
                // play passes.
                synchronized (engine.mSegmentLock) {
                    currMovie = engine.mMovie;
                    currVideoSegments = engine.mVideoSegments;
                    currAudioSegments = engine.mAudioSegments;
                }

                switch (currCmd.cmd) {
                    case RENDER_STATUS_PREPARE:
                    {
                        RenderLogI("RENDER_STATUS_PREPARE");
                        // Sleeps in 10 ms steps until the video renderer reports its init is done.
                        while (!engine.mVideoRendererInitDone) {
                            try {
                                Log.w(TAG, "Video renderer does not initialize correctly... waiting...");
                                Thread.sleep(10);
                            }
                            catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        // The time is rounded down to a whole frame: 1,234,567 us gives frame 37,
                        // which is 1,233,333 us. A time past the duration is clamped: with a
                        // duration of 5,000,000, a request for 6,000,000 (frame 180) becomes frame
                        // 150 at 5,000,000 us.
                        currFrameIndex = (int) (currCmd.arg * engine.getFrameRate() / 1000000L);
                        long currPosUs = 1000000L * currFrameIndex / engine.getFrameRate();
                        long duration = engine.getDuration();
                        if (currPosUs > duration) {
                            currFrameIndex = (int) (duration * engine.getFrameRate() / 1000000L);
                            currPosUs = 1000000L * currFrameIndex / engine.getFrameRate();
                        }
                        // Audio and video are both set to the same rounded currPosUs, so they
                        // start in step.
                        doAudioPrepare(currPosUs, currAudioSegments);
                        // The clamp to the duration keeps currPosUs at or before the last
                        // segment's end, so a non-empty segment list yields a real index here.
                        currVideoSegmentIndex = getVideoSegmentIndexByTime(currPosUs);
                        doVideoPrepare(currFrameIndex, currVideoSegmentIndex, currVideoSegments);
                        nextVideoSegmentIndex = doVideoPreload(currVideoSegmentIndex, currVideoSegments, currPosUs);

                        // READY falls to the default branch of the idle switch, so the thread
                        // waits there for PLAY.
                        engine.setStatus(RenderStatus.RENDER_STATUS_READY);

                        RenderLogI("RENDER_STATUS_PREPARE END - currVideoSegmentIndex:" + currVideoSegmentIndex + " nextVideoSegmentIndex:" + nextVideoSegmentIndex);
                        if (engine.mOnEventListener != null) {
                            engine.mOnEventListener.onEvent(engine, currMovie, RENDER_PREPARED, 0);
                        }
                        break;
                    }

                    case RENDER_STATUS_SEEK:
                    case RENDER_STATUS_SEEK_VIDEO_ONLY:
                    case RENDER_STATUS_FASTSEEK:
                    {
                        if (currVideoSegments == null || currVideoSegments.size() <= 0) {
                            Log.w(TAG, "RENDER_STATUS_SEEK: currVideoSegments == null || currVideoSegments.size() <= 0");
                        }
                        if (currAudioSegments == null || currAudioSegments.size() <= 0) {
                            Log.w(TAG, "RENDER_STATUS_SEEK: currAudioSegments == null || currAudioSegments.size() <= 0");
                        }
                        RenderLogI("RENDER_STATUS_SEEK cmd=" + currCmd.cmd.name());

                        // The previous status is restored only when the seek succeeds; on failure
                        // the status stays the seek kind, which also falls to the default branch
                        // and waits for the next command.
                        RenderStatus lastReStatus = engine.getStatus();
                        engine.setStatus(currCmd.cmd);

                        long currSeekUs = currCmd.arg;
                        // The same rounding as PREPARE, but without a clamp: 2,500,000 us gives
                        // frame 75, and a time past the last segment makes doVideoSeek return -1.
                        currFrameIndex = (int) (engine.getFrameRate() * currSeekUs / 1000000L); //seek to which frame
                        RenderLogI("RENDER_STATUS_SEEK seekTime:" + currSeekUs + " currFrameIndex:" + currFrameIndex);
                        // A video-only seek skips audio, because it was posted with audio's own
                        // position after audio was paused.
                        if (currCmd.cmd != RenderStatus.RENDER_STATUS_SEEK_VIDEO_ONLY) {
                            doAudioSeek(currSeekUs);
                        }
                        boolean isFastMode = currCmd.cmd == RenderStatus.RENDER_STATUS_FASTSEEK;
                        currVideoSegmentIndex = doVideoSeek(currSeekUs, currVideoSegmentIndex, currFrameIndex, currVideoSegments, isFastMode);

                        //if seek fail, there is nothing else we can do...
                        if (currVideoSegmentIndex == -1) {
                            if (engine.mOnEventListener != null) {
                                engine.mOnEventListener.onEvent(engine, currMovie, RENDER_SEEK_COMPLETE, 0);
                            }
                        } else {
                            // Any segment preloaded before the seek no longer follows the new
                            // position, so the next play pass preloads again.
                            nextVideoSegmentIndex = -1;
                            engine.setStatus(lastReStatus);

                            RenderLogI("RENDER_STATUS_SEEK END - currVideoSegmentIndex:" + currVideoSegmentIndex);
                            // Video-only seeks are internal, so the listener is not told; instead
                            // the paused audio is restarted to match the repositioned video.
                            if (currCmd.cmd != RenderStatus.RENDER_STATUS_SEEK_VIDEO_ONLY && engine.mOnEventListener != null) {
                                engine.mOnEventListener.onEvent(engine, currMovie, RENDER_SEEK_COMPLETE, 0);
                            }

                            if (currCmd.cmd == RenderStatus.RENDER_STATUS_SEEK_VIDEO_ONLY) {
                                engine.mAudioIterator.startPlayback();
                            }
                        }
                        break;
                    }

                    // Audio starts first so its clock moves; video follows it on the idle play
                    // passes.
                    case RENDER_STATUS_PLAY: {
                        engine.mAudioIterator.startPlayback();
                        engine.setStatus(currCmd.cmd);
                        break;
                    }

                    case RENDER_STATUS_PAUSE:{
                        engine.mAudioIterator.pausePlayback();
                        engine.setStatus(currCmd.cmd);
                        break;
                    }

                    case RENDER_STATUS_TERMINATED:
                    {
                        doTerminate();
                        break;
                    }
                }

            } else { // If there is no command sent to the RenderEngine
                // No command pending: the status alone decides what this pass does.
                switch (engine.getStatus()) {
                    case RENDER_STATUS_PAUSE: {
                        engine.waitNextCmd();
                        break;
                    }

                    case RENDER_STATUS_PLAY:
                    {
                        if (currVideoSegmentIndex >= currVideoSegments.size()) {
                            Log.w(TAG, "RENDER_STATUS_PLAY: currVideoSegmentIndex >= currVideoSegments.size()");
                            break;
                        }

                        RenderLogD("RENDER_STATUS_PLAY");

                        // Advances one frame only after the previous one was shown; a pass that
                        // waited keeps the same frame.
                        if (bNextFrame) {
                            currFrameIndex++;
                            bNextFrame = false;
                        }

                        // At frame 46 the positions are 1,533,333 us and 1,566,666 us.
                        long currVideoPosUs = 1000000L * currFrameIndex / engine.getFrameRate();
                        long nextVideoPosUs = 1000000L * (currFrameIndex + 1) / engine.getFrameRate();
                        long currAudioPosUs = engine.mAudioIterator.getCurrPosition();

                        Segment currVideoSegment = currVideoSegments.get(currVideoSegmentIndex);

                        RenderLogD("RENDER_STATUS_PLAY currVideoPosUs = " + currVideoPosUs + ", currAudioPosUs = " + currAudioPosUs);
                        int playAction = calculatePlayAction(currVideoPosUs, currAudioPosUs);

                        if (playAction == PLAY_ACTION_COMPLETE) {
                            doPlayComplete();
                            RenderLogI("RENDER_STATUS_PLAY Playback Complete - currVideoPosUs = " + currVideoPosUs + ", currAudioPosUs = " + currAudioPosUs);
                            break;
                        } else if (playAction == PLAY_ACTION_WAIT) {
                            // The wait is the lead of video over audio, shortened by 2 ms, or 10
                            // ms when the lead is above 12 ms: a lead of 11,000 us waits 9,000 us,
                            // and a lead of 40,000 waits 10,000. A posted command ends the wait
                            // early.
                            long waitTime = calculateAVDiff(currAudioPosUs, currVideoPosUs);
                            //Wait at most 10ms.
                            if (waitTime <= 12000) {
                                waitTime -= 2000;
                            } else {
                                waitTime = 10000;
                            }
                            waitCmd(waitTime);

                        } else if (playAction == PLAY_ACTION_NEXTFRAME || playAction == PLAY_ACTION_DROPFRAME ) {
                            // The frame is handed over with the audio position, not the frame
                            // time.
                            engine.mVideoIterator.next(currAudioPosUs);
                            // Skips whole frames of 33,333 us until video is no longer far behind:
                            // with video 100,000 us behind, the lag goes to -66,667, then -33,334
                            // (still below -28,333), then -1, which ends the loop after three
                            // skipped frames.
                            if (playAction == PLAY_ACTION_DROPFRAME) {
                                // If too many frames are lag, force to skip frames.
                                long frameTime = 1000000 / engine.getFrameRate();
                                do {
                                    Log.w(TAG, "PLAY_ACTION_DROPFRAME v=" + currVideoPosUs + " a=" + currAudioPosUs);
                                    currFrameIndex++;
                                    currVideoPosUs += frameTime;
                                    nextVideoPosUs += frameTime;
                                    playAction = calculatePlayAction(currVideoPosUs, currAudioPosUs);
                                } while (playAction == PLAY_ACTION_DROPFRAME);
                            }
                            // Switches only when a next segment was actually handed over (index
                            // above 0) and the next frame time lies past the current segment's
                            // end.
                            if (nextVideoSegmentIndex > 0 && nextVideoPosUs > currVideoSegment.getEndTime()) {
                                RenderLogI("RENDER_STATUS_PLAY mVideoIterator.nextSegment: currVideoSegment: start:" + currVideoSegment.getStartTime() + " end:" + currVideoSegment.getEndTime());
                                engine.mVideoIterator.nextSegment();
                                currVideoSegmentIndex = nextVideoSegmentIndex;
                                nextVideoSegmentIndex = -1;
                            }
                            // If the skipping reached the end, nothing more is prepared;
                            // bNextFrame stays false, and the next pass finds completion again and
                            // finishes.
                            if (playAction != PLAY_ACTION_COMPLETE) {
                                engine.mVideoIterator.prepareNext(nextVideoPosUs, true, false, false);
                                bNextFrame = true;
                            }
                        } else if (playAction == PLAY_ACTION_SEEKVIDEO) {
                            // Video is 500 ms or more behind audio; audio is paused and a
                            // video-only seek to audio's position is posted for the next pass,
                            // which never waits because it comes from the render thread.
                            Log.w(TAG, "PLAY_ACTION_SEEKVIDEO: checkAVSync delay more than 0.5s, pause audio and seek video only");
                            engine.mAudioIterator.pausePlayback();
                            engine.setCommand(RenderStatus.RENDER_STATUS_SEEK_VIDEO_ONLY, currAudioPosUs);
                        }

                        // The need to preload is judged from the audio position.
                        if (nextVideoSegmentIndex == -1) {
                            nextVideoSegmentIndex = doVideoPreload(currVideoSegmentIndex, currVideoSegments, currAudioPosUs);
                        }

                        RenderLogD("RENDER_STATUS_PLAY END - currVideoPosUs = " + currVideoPosUs + ", currAudioPosUs = " + currAudioPosUs);
                        break;
                    }

                    default: { // standby until the next command arrives
                        engine.waitNextCmd();
                    }
                }

            }
        }

        /**
         * Stops audio playback and then its iterator, then the video iterator, and releases the
         * cache they share only after both are stopped. mTerminated is set last, so run exits
         * after this pass.
         */
        private void doTerminate() {
            RenderLogD("doTerminate");
            engine.mAudioIterator.stopPlayback();
            engine.mAudioIterator.stop();
            engine.mAudioIterator = null;
            engine.mVideoIterator.stop();
            engine.mVideoIterator = null;
            engine.mResourceCacheManager.release();
            engine.mResourceCacheManager = null;
            engine.mTerminated = true;
            RenderLogD("doTerminate End");
        }

        /**
         * Completion is checked before sync, so once the end is reached no wait or frame action is
         * chosen.
         */
        private int calculatePlayAction(long currVideoPosUs, long currAudioPosUs) {
            if (isPlayComplete(currVideoPosUs)) {
                return PLAY_ACTION_COMPLETE;
            } else {
                return calcAVSyncAction(currVideoPosUs, currAudioPosUs);
            }
        }

        /**
         * Both must hold: video past the duration and audio at end of stream; otherwise playback
         * goes on.
         */
        private boolean isPlayComplete(long currVideoPosUs) {
            return currVideoPosUs > engine.getDuration() && engine.mAudioIterator.isEndOfStream();
        }

        /**
         * The PAUSE status makes the following passes block in waitNextCmd until the next command.
         */
        private void doPlayComplete() {
            engine.setStatus(RenderStatus.RENDER_STATUS_PAUSE);
            engine.mAudioIterator.pausePlayback();
            if (engine.mOnEventListener != null) {
                engine.mOnEventListener.onEvent(engine, currMovie, RENDER_PLAYBACK_COMPLETE, 0);
            }
        }

        /**
         * With diff = video minus audio and frameTime of 33,333 us: above 10,000 video waits; from
         * -28,333 to 10,000 it shows the next frame; above -500,000 it drops frames; at -500,000
         * or below it seeks video. Example: audio 2,000,000 and video 1,950,000 give -50,000,
         * which drops frames.
         */
        private int calcAVSyncAction(long currVideoPosUs, long currAudioPosUs) {
            int playAction = PLAY_ACTION_WAIT;
            RenderLogD("calcAVSyncAction: currVideoPosUs:" + currVideoPosUs + " currAudioPosUs:" + currAudioPosUs);
            long frameTime = 1000000 / engine.getFrameRate();
            long avgDiff = calculateAVDiff(currAudioPosUs, currVideoPosUs);
            if (avgDiff > 10000) { //10ms
                playAction = PLAY_ACTION_WAIT;
            } else if (avgDiff >= -frameTime+5000) {
                playAction = PLAY_ACTION_NEXTFRAME;
            } else if (avgDiff > -500000) { //0.5sec
                playAction = PLAY_ACTION_DROPFRAME;
            } else {
                playAction = PLAY_ACTION_SEEKVIDEO;
            }

            return playAction;
        }

        /**
         * The time arrives in microseconds and Object.wait takes milliseconds; locking mCmd lets
         * setCommand's notifyAll end the wait early.
         */
        private void waitCmd(long sleepTime) {
            synchronized (engine.mCmd) {
                try {
                    RenderLogD("waitCmd sleep " + sleepTime + "us");
                    engine.mCmd.wait(sleepTime/1000L);
                } catch (InterruptedException ie) {
                    Log.w(TAG, "checkAVSync sleep interrupted");
                }
            }
        }

        //return nextVideoSegmentIndex
        private int doVideoPreload(int currVideoSegmentIndex, List<Segment> currVideoSegments, long currPosUs) {
            // There is nothing to preload when no segment is current or the current one is the
            // last.
            if (currVideoSegmentIndex < 0 || currVideoSegmentIndex + 1 >= currVideoSegments.size()) {
                return -1;
            }
            // Example: segment end 5,000,000, position 4,200,000, lead 1,000,000; 800,000 left is
            // within the lead, so the next segment is handed over now.
            if (currVideoSegments.get(currVideoSegmentIndex).getEndTime() - currPosUs > engine.mLeadPrepareTimeUs) {
                return -1; // There is still enough time before the next segment must be preloaded
            }
            int nextVideoSegmentIndex = currVideoSegmentIndex + 1;
            Segment nextSegment = currVideoSegments.get(nextVideoSegmentIndex);
            engine.mVideoIterator.setNextSegment(nextSegment, true);
            RenderLogI("doVideoPreload mVideoIterator.setNextSegment: nextSegment: start:" + nextSegment.getStartTime() + " end:" + nextSegment.getEndTime());
            return nextVideoSegmentIndex;
        }

        /**
         * Sets the current segment, prefetches at the rounded frame time, then shows that frame;
         * with no segments the iterator is cleared and next is still called at that time.
         */
        private void doVideoPrepare(long currFrameIndex, int currVideoSegmentIndex, List<Segment> currVideoSegments) {

            long currVideoPosUs = 1000000L * currFrameIndex / engine.getFrameRate();
            RenderLogI("doVideoPrepare: currPosUs:" + currVideoPosUs);

            if (currVideoSegments != null && currVideoSegments.size() > 0) {
                //Set the current segment
                Segment currVideoSegment = currVideoSegments.get(currVideoSegmentIndex);
                engine.mVideoIterator.resetSegment(currVideoSegment);
                engine.mVideoIterator.prepareNext(currVideoPosUs, false, false, false); //prefetch content
                engine.mVideoIterator.next(currVideoPosUs);
            } else {
                engine.mVideoIterator.clearSegment();
                engine.mVideoIterator.next(currVideoPosUs);
            }

            RenderLogI("doVideoPrepare: currPosUs:" + currVideoPosUs +" END");
        }

        /**
         * Stops audio playback before giving it the segments and the video-based duration, then
         * seeks; audio stays stopped until a PLAY command starts it.
         */
        private void doAudioPrepare(long currAudioPosUs, List<Segment> currAudioSegments) {
            RenderLogI("doAudioPrepare " + currAudioPosUs);

            //Set the current segment
            engine.mAudioIterator.stopPlayback();
            engine.mAudioIterator.setSegments(currAudioSegments, engine.getDuration());
            engine.mAudioIterator.seekTo(currAudioPosUs);

            RenderLogI("doAudioPrepare " + currAudioPosUs + " END");
        }

        /**
         * Returns the segment index that now holds the seek time, or -1 when there are no segments
         * or the time lies past the last segment's end. The segment is picked with the exact seek
         * time, but decoding uses the rounded frame time: 2,510,000 us decodes at 2,500,000.
         */
        private int doVideoSeek(long currSeekUs, int currVideoSegmentIndex, long currFrameIndex, List<Segment> currVideoSegments, boolean fastDecode) {
            if (currVideoSegments == null || currVideoSegments.size() <= 0) {
                return -1;
            }

            RenderLogI("doVideoSeek " + currSeekUs);
            int seekToSegmentIndex = getVideoSegmentIndexByTime(currSeekUs);
            if (seekToSegmentIndex == -1) { //seek time exceeds video segments
                return seekToSegmentIndex; //return immediately
            }
            RenderLogI("doVideoSeek " + currSeekUs + " seekToSegmentIndex:" + seekToSegmentIndex);

            engine.mVideoIterator.seekToSegment(currVideoSegments.get(seekToSegmentIndex));

            long currMediaTime = 1000000L * currFrameIndex / engine.getFrameRate();
            RenderLogI("doVideoSeek " + currSeekUs + " mVideoIterator.prepareNext mediaSeek:" + currMediaTime);
            engine.mVideoIterator.prepareNext(currMediaTime, false, true, fastDecode); //prefetch content, fast decode if requested
            RenderLogI("doVideoSeek " + currSeekUs + " mVideoIterator.next mediaSeek:" + currMediaTime);
            engine.mVideoIterator.next(currMediaTime);
            RenderLogI("doVideoSeek " + currSeekUs + " END");

            return seekToSegmentIndex;
        }

        /**
         * Audio seeks to the exact time, not the frame-rounded one, so audio and video may start
         * up to one frame apart.
         */
        private void doAudioSeek(long currSeekUs) {
            RenderLogI("doAudioSeek " + currSeekUs);
            engine.mAudioIterator.seekTo(currSeekUs);
            RenderLogI("doAudioSeek " + currSeekUs + " END");
        }

        /**
         * Positive means video is ahead of audio.
         */
        private long calculateAVDiff(long currAudioPosUs, long currVideoPosUs) {
            long result = currVideoPosUs - currAudioPosUs;
            RenderLogD("calculateAVDiff: result:" + result);
            return result;
        }

        // Get the index of a proper segment for the given time
        private int getVideoSegmentIndexByTime(long time) {
            synchronized (engine.mSegmentLock) {
                int segmentIndex;
                if (engine.mVideoSegments == null) {
                    segmentIndex = -1;
                } else {
                    for (segmentIndex = 0; segmentIndex < engine.mVideoSegments.size(); segmentIndex++) {
                        Segment videoSegment = engine.mVideoSegments.get(segmentIndex);
                        if (videoSegment.getEndTime() >= time) {
                            return segmentIndex;
                        }
                    }
                    segmentIndex = -1;
                }
                return segmentIndex;
            }
        }
    }

}
