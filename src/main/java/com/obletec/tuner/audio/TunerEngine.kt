package com.obletec.tuner.audio

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import com.obletec.tuner.dsp.TunerAnalyzer
import com.obletec.tuner.dsp.TunerReading
import com.obletec.tuner.dsp.Yin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Owns the microphone. Reads small PCM hops on a background coroutine, keeps a sliding analysis
 * window of the most recent [bufferSize] samples, runs YIN once per hop, and pushes a smoothed
 * [TunerReading] to [readings].
 *
 * The YIN instance and all buffers are allocated once per recording session.
 */
class TunerEngine(
    val analyzer: TunerAnalyzer,
    private val sampleRate: Int = 44100,
    /** Analysis window for YIN. */
    private val bufferSize: Int = 4096,
    /** New samples consumed per analysis (update rate ≈ sampleRate / hop). */
    private val hop: Int = 1024
) {

    private val _readings = MutableStateFlow<TunerReading?>(null)
    val readings: StateFlow<TunerReading?> = _readings

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    private var job: Job? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    val isRunning: Boolean get() = job?.isActive == true

    @SuppressLint("MissingPermission")
    fun start() {
        if (isRunning) return
        _error.value = null
        job = scope.launch {
            val minBuf = AudioRecord.getMinBufferSize(
                sampleRate,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_FLOAT
            )
            val recordBuf = maxOf(minBuf, bufferSize * 8)
            val record = try {
                val r = AudioRecord(
                    MediaRecorder.AudioSource.UNPROCESSED, // raw, no AGC/NS/EC if supported
                    sampleRate,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_FLOAT,
                    recordBuf
                )
                if (r.state == AudioRecord.STATE_INITIALIZED) r
                else AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    sampleRate,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_FLOAT,
                    recordBuf
                ).also { r.release() } // the unprocessed recorder is dropped
            } catch (e: Exception) {
                _error.value = "Microphone unavailable: ${e.message}"
                return@launch
            }
            if (record.state != AudioRecord.STATE_INITIALIZED) {
                _error.value = "Microphone could not be initialised."
                record.release()
                return@launch
            }

            val yin = Yin(sampleRate, bufferSize)
            val window = FloatArray(bufferSize) // sliding window of the most recent samples
            val hopBuf = FloatArray(hop)
            val analysisBuf = FloatArray(bufferSize)
            analyzer.reset()
            var filled = 0

            try {
                record.startRecording()
                while (isActive) {
                    val read = record.read(hopBuf, 0, hopBuf.size, AudioRecord.READ_BLOCKING)
                    if (read <= 0) continue

                    // Slide the window forward by `read` samples and append the new ones.
                    System.arraycopy(window, read, window, 0, bufferSize - read)
                    System.arraycopy(hopBuf, 0, window, bufferSize - read, read)
                    if (filled < bufferSize) filled = minOf(bufferSize, filled + read)
                    if (filled < bufferSize) continue // wait for a full window after startup

                    System.arraycopy(window, 0, analysisBuf, 0, bufferSize)
                    val result = yin.process(analysisBuf)
                    _readings.value = analyzer.update(result, System.currentTimeMillis())
                }
            } catch (e: Exception) {
                _error.value = "Microphone error: ${e.message}"
            } finally {
                try {
                    record.stop()
                } catch (_: Exception) {
                }
                record.release()
                // Zero the buffers: they only ever contained live mic audio.
                window.fill(0f)
                hopBuf.fill(0f)
                analysisBuf.fill(0f)
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
        _readings.value = null
    }
}
