/*
 * Wraps one ExoPlayer that streams either the mix or the stem URL through an OkHttp data source
 * carrying a bearer header, and mirrors the player's status into a StateFlow of PlayerState. load
 * stores both URLs, starts on the mix and launches a 50 ms polling loop on the main thread.
 * Listener callbacks and that loop both update the flow by copying its current value. Call load
 * before the other controls, because setSource returns early while no URL is stored, and call
 * release when done.
 */
package com.obletec.app.ui

import android.content.Context

import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource

import com.obletec.app.data.store.AuthStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient

/**
 * Dual-source tutorial player using Media3 ExoPlayer. Holds two full-length
 * sources (the original mix and the extracted-guitar stem); switching swaps the
 * source while preserving position. Loop and speed are applied via seeking and
 * ExoPlayer's playback parameters.
 */
class TutorialPlayer(
    context: Context,
    okHttp: OkHttpClient,
    private val authStore: AuthStore,
) {
    val player: ExoPlayer
    private val _state = MutableStateFlow(PlayerState())
    val state: StateFlow<PlayerState> = _state

    private var mixUrl: String? = null
    private var stemUrl: String? = null
    /**
     * Main dispatcher, so the loop touches the player on the thread it was built on.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var ticker: Job? = null

    // The access token is read once at construction and sent on every request.
    private val dataSourceFactory = run {
        // A null token still sends the header, as "Bearer " with nothing after it.
        val token = authStore.accessTokenBlocking()
        OkHttpDataSource.Factory(okHttp)
            .setDefaultRequestProperties(mapOf("Authorization" to "Bearer ${token ?: ""}"))
    }

    init {
        player = ExoPlayer.Builder(context)
            .setMediaSourceFactory(
                ProgressiveMediaSource.Factory(dataSourceFactory),
            )
            .build()
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                // The player reports a negative duration until it is known; the clamp turns that
                // into 0.
                _state.value = _state.value.copy(
                    durationMs = player.duration.coerceAtLeast(0),
                    ready = playbackState == Player.STATE_READY,
                )
            }
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                _state.value = _state.value.copy(playing = isPlaying)
            }
            override fun onPlayerError(error: PlaybackException) {
                _state.value = _state.value.copy(error = error.message)
            }
        })
    }

    /** Load both full-length sources. Starts on the full mix. */
    fun load(mixUrl: String, stemUrl: String?) {
        this.mixUrl = mixUrl; this.stemUrl = stemUrl
        setSource(PlayerState.Source.MIX, keepPosition = false)
        startTicker()
    }

    /**
     * Swap source. When keepPosition is set, the live player position is kept;
     * the playing/paused state is kept either way.
     */
    fun setSource(source: PlayerState.Source, keepPosition: Boolean = true) {
        val url = if (source == PlayerState.Source.GUITAR) stemUrl else mixUrl
        // With no stem URL, asking for GUITAR returns here and leaves both the player and the
        // state unchanged.
        val target = url ?: return
        val pos = if (keepPosition) player.currentPosition else 0L
        // Read before setMediaItem, which replaces the current item and its playback state.
        val wasPlaying = player.isPlaying
        player.setMediaItem(MediaItem.fromUri(target))
        player.prepare()
        player.seekTo(pos)
        player.playWhenReady = wasPlaying
        _state.value = _state.value.copy(source = source)
    }

    fun togglePlay() { if (player.isPlaying) player.pause() else player.play() }

    fun seekTo(ms: Long) {
        player.seekTo(ms.coerceIn(0, player.duration.coerceAtLeast(0)))
    }

    /** 50–100 %, pitch-preserved (PlaybackParameters). */
    fun setSpeed(speed: Float) {
        val s = speed.coerceIn(0.50f, 1.00f)
        // Pitch stays at 1, so only the tempo changes. A request of 0.3 is clamped to 0.5.
        player.playbackParameters = PlaybackParameters(s, 1f)
        _state.value = _state.value.copy(speed = s)
    }

    /** Set/clear the A-B loop; markers are swapped when B is not after A. */
    fun setLoop(a: Long?, b: Long?) {
        // A=5000, B=2000 is stored as A=2000, B=5000. Equal values stay as they are, and a single
        // null passes through unswapped.
        val (na, nb) = if (a != null && b != null && b <= a) b to a else a to b
        _state.value = _state.value.copy(loopA = na, loopB = nb)
    }

    fun clearLoop() = setLoop(null, null)

    /** Every 50 ms: enforce the A-B loop and publish position and duration. */
    private fun startTicker() {
        // Cancelling the old loop first means repeated load calls never leave two loops running.
        ticker?.cancel()
        ticker = scope.launch {
            while (isActive) {
                val s = _state.value
                val pos = player.currentPosition
                // loopActive ensures both markers are non-null here. A jump happens only while
                // playing, once the position reaches B.
                if (s.loopActive && pos >= s.loopB!! && player.isPlaying) {
                    player.seekTo(s.loopA!!)
                }
                // The position is read again so that a jump back to A shows up at once.
                _state.value = s.copy(positionMs = player.currentPosition,
                                       durationMs = player.duration.coerceAtLeast(0))
                delay(50)
            }
        }
    }

    /**
     * The loop is stopped before the player is released so it never polls a released player.
     */
    fun release() { ticker?.cancel(); player.release() }
}
