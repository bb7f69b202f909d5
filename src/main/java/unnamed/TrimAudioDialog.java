package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.appcompat.app.WeakAlertDialog;

import com.android.appsupport.mediatimeline.TimelineButton;
import com.android.appsupport.mediatimeline.TimelineButtonSeekBar;
import com.android.appsupport.mediatimeline.TimelineSeekBar;
import com.elletor.videoeditor.screenrecorder.R;
import com.elletor.videoeditor.screenrecorder.activity.RepeatingTimer;

import java.io.File;

/**
 * Dialog for picking a range of an audio file against a video length, maxDurationMs. Moves on
 * either timeline are copied to the other and refresh the duration text and the trim checkbox.
 */
public class TrimAudioDialog implements MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,
        View.OnClickListener, View.OnLayoutChangeListener,
        TimelineButtonSeekBar.TimelineButtonSeekBarListener,
        TimelineSeekBar.OnTimelineChangedListener {

    private Context context;

    private long maxDurationMs;

    private View dialogView;
    private View playButton;
    private View pauseButton;
    private HorizontalScrollView scrollView;
    private CheckBox trimCheckBox;
    private TimelineSeekBar audioSeekBar;
    private TimelineButtonSeekBar buttonSeekBar;
    private TextView audioText;

    private androidx.appsupport.mediapicker.activity.AudioPlayer audioPlayer;
    private RepeatingTimer progressTimer;

    private long audioDurationMs;

    /**
     * The selection is over the limit when it is longer than maxDurationMs and trimming to the
     * video length is not in effect.
     */
    protected boolean isOverLimit() {
        return (getSelectionDurationMs() > maxDurationMs) && (!isTrimChecked());
    }

    /**
     * fileName must be set before showDialog, which uses it as the title. The casts name the listener
     * type, since this class implements both listener interfaces.
     */
    protected TrimAudioDialog(Context context, File file, long videoDurationMs) {
        this.context = context;
        // Сохраним максимально допустимую длительность
        this.maxDurationMs = videoDurationMs;
        // Подготовим плеер
        audioPlayer = new androidx.appsupport.mediapicker.activity.AudioPlayer();
        // Создадим инфлейтер
        LayoutInflater inflater = LayoutInflater.from(context);
        // Создадим и инфлейтим layout
        dialogView = inflater.inflate(R.layout.dialog_layout_trim_audio, null, false);
        // Найдём таймлайн батонов
        buttonSeekBar = dialogView.findViewById(R.id.button_seek);
        // Найдём таймлайн
        audioSeekBar = dialogView.findViewById(R.id.audio_seek);
        // Найдём кнопку воспроизведения
        playButton = dialogView.findViewById(R.id.img_play);
        // Найдём кнопку паузы
        pauseButton = dialogView.findViewById(R.id.img_pause);
        // Найдём чекбокс "обрезать до длительности видео"
        trimCheckBox = dialogView.findViewById(R.id.check_box);
        // Найдём тексты
        audioText = dialogView.findViewById(R.id.audio_text);
        TextView videoText = dialogView.findViewById(R.id.video_text);
        scrollView = dialogView.findViewById(R.id.scroll_view);
        // Установим текст видео
        videoText.setText(TimeFormatter.formatMillis(videoDurationMs));
        // Добавляем обработчик клика на кнопку воспроизведения
        playButton.setOnClickListener(this);
        // Добавляем обработчик клика на кнопку паузы
        pauseButton.setOnClickListener(this);
        // Добавляем обработчик изменения размера таймлайна
        scrollView.addOnLayoutChangeListener(this);
        // Обновим имя
        fileName = file.getName();
        // Добавим обработчики плеера
        audioPlayer.setOnErrorListener((MediaPlayer.OnErrorListener) this);
        audioPlayer.setOnPreparedListener((MediaPlayer.OnPreparedListener) this);
        // Попробуем подготовить аудио
        audioPlayer.open(file.getPath(), false, true);
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // Получаем длительность аудио
        audioDurationMs = audioPlayer.getDuration();
        // Если 0 или меньше то это ошибка
        if (audioDurationMs <= 0) {
            // A zero or negative duration takes the same path as a player error.
            onError(player, 0, 0);
        }
        // Если больше нуля, то продолжаем
        else {
            // Зададим минимум вытаскивания батонов
            long minDurationMs = audioDurationMs > 500L ? 500L : audioDurationMs;
            // The minimum is 500 ms capped by the audio length, so 300 ms of audio gives 300 and
            // two minutes gives 500. Both timelines get the same minimum so their ranges stay in
            // step.
            buttonSeekBar.setMinDurationMs(minDurationMs);
            // Задаём максимум для батонов
            buttonSeekBar.setMaxDurationMs(audioDurationMs);
            // Отлавливаем событие изменения позиций батонов
            buttonSeekBar.setOnTimelineChanged(this);
            // Зададим минимальный размер как и в батонках
            audioSeekBar.setMinRangeDurationMs(minDurationMs);
            // Зададим полный таймлайн
            audioSeekBar.setTotalDurationMs(audioDurationMs);
            // Зададим выделение таймлайна
            audioSeekBar.setTimeMs(0, audioDurationMs);
            // Установим обработчик изменения выделения аудио
            audioSeekBar.setOnTimelineChanged(this);
            // Укажем в тексте длительность аудио
            audioText.setText(TimeFormatter.formatMillis(audioDurationMs));
            // Включаем чекбокс если аудио короче видео
            trimCheckBox.setEnabled(audioDurationMs < maxDurationMs);
        }
    }

    /**
     * The dialog is not cancelable, so only its two buttons close it. Both lead to onDismiss, but
     * only OK calls onTrimEnd.
     */
    public void showDialog() {
        new WeakAlertDialog.Builder(context)
                .setCancelable(false)
                .setTitle(fileName)
                .setView(dialogView)
                .setNegativeButton(R.string.dialog_button_exit, null)
                .setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onTrimEnd();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    // The timer stops before the player is released so no tick reads a released
                    // player. The release runs off the UI thread.
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Останавливаем таймер
                        stopProgressTimer();
                        // Освобождаем плеер в другом потоке
                        new Thread(() -> releasePlayer()).start();
                    }

                    private void releasePlayer() {
                        audioPlayer.release();
                    }
                })
                .show();
    }

    /**
     * Empty hooks for subclasses. onTrimEnd runs when OK is pressed.
     */
    public void onTrimStart() {
    }

    public void onTrimEnd() {
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return false;
    }

    @Override
    public final void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_play:
                audioPlayer.start();
                startProgressTimer();
                showPlayingState();
                break;
            case R.id.img_pause:
                audioPlayer.pause();
                stopProgressTimer();
                showPausedState();
                break;
        }
        ;
    }

    /**
     * Runs once: the listener removes itself, so the jump to the right end happens only after the
     * first layout.
     */
    @Override
    public void onLayoutChange(View v, int l, int t, int r, int b, int oldL, int oldT, int oldR, int oldB) {
        try {
            scrollView.removeOnLayoutChangeListener(this);
            scrollView.fullScroll(View.FOCUS_RIGHT);
        } catch (Throwable ignored) {
        }
        ;
    }

    /**
     * Runs the same steps as the pause button, for outside callers, and ignores errors.
     */
    public void pausePlayback() {
        try {
            audioPlayer.pause();
            stopProgressTimer();
            showPausedState();
        } catch (Throwable ignored) {
        }
        ;
    }

    private void showPlayingState() {
        playButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.VISIBLE);
    }

    private void showPausedState() {
        playButton.setVisibility(View.VISIBLE);
        pauseButton.setVisibility(View.GONE);
    }

    protected long getSelectionStartMs() {
        return audioSeekBar.getStartMs();
    }

    protected long getSelectionEndMs() {
        return audioSeekBar.getEndMs();
    }

    protected long getSelectionDurationMs() {
        return audioSeekBar.getRangeDurationMs();
    }

    protected boolean isSeekReady() {
        return audioSeekBar.hasSelection();
    }

    protected boolean isTrimChecked() {
        // A disabled checkbox counts as unchecked even if it is ticked.
        return trimCheckBox.isEnabled() && trimCheckBox.isChecked();
    }

    /**
     * eventId 1 moves the start handle and 4 the end handle. Other ids only refresh the text and
     * checkbox.
     */
    private void updateSelection(com.android.appsupport.mediatimeline.PlaybackPosition position, int eventId) {
        // Обновляем состояние в зависимости от перемещённого батона
        if (eventId == 1) {
            buttonSeekBar.setStartPositionMs(position.getStartMs());
        } else if (eventId == 4) {
            buttonSeekBar.setEndPositionMs(position.getEndMs());
        }
        ;

        // Получим новую длительность в зависимости от выбранной только что длительности
        long currentDurationMs = getSelectionDurationMs();

        // Показываем новую длительность
        audioText.setText(TimeFormatter.formatMillis(currentDurationMs));
        // Чекбокс доступен, если выделение короче видео
        trimCheckBox.setEnabled(currentDurationMs < maxDurationMs);
    }

    /**
     * For states 0 and 3 both handles are copied. Any other state is passed on as the eventId,
     * so only 1 and 4 move a handle.
     */
    @Override
    public void onTimelineChanged(com.android.appsupport.mediatimeline.PlaybackPosition playbackPosition, int state, int action) {
        // Для событий 0 и 3 обновляем оба батона
        if ((state == 0) || (state == 3)) {
            // Просто отображаем оба батона в выделенной области
            updateSelection(playbackPosition, 1);
            updateSelection(playbackPosition, 4);
        }
        // Иначе обновляем батон по событию
        else {
            updateSelection(playbackPosition, state);
            // Перематываем плеер на новую позицию
            audioPlayer.seekTo(playbackPosition.getPositionMs());
            // При движении правого уголка
            if (state == 4) {
                // Ставим на паузу
                audioPlayer.pause();
                // Останавливаем таймер прогресса
                stopProgressTimer();
                // Показываем кнопку Play
                showPausedState();
            }
        }
    }

    /**
     * eventId 0 is the start handle. Every other id counts as the end handle and also runs the
     * pause-button steps. While audioPlayer.isPlaying() is false, the position follows the moved button.
     */
    @Override
    public void onButtonChanged(TimelineButtonSeekBar timelineSeekBar, TimelineButton button, int eventId) {
        // Получаем позицию кнопки
        long positionMs = button.getPositionMs();
        // Если аудио сейчас не играет
        if (!audioPlayer.isPlaying()) {
            // Просто передвигаем вспышку нижнего таймлайна
            audioSeekBar.setPositionMs(positionMs);
        }
        ;
        // В зависимости от перемещённой кнопки
        switch (eventId) {
            // Перемещение левой стрелки
            case 0: {
                // Передвигаем первую вспышку
                audioSeekBar.setStartMs(positionMs);
            }
            break;
            // Перемещение правой стрелки
            default: {
                // Передвигаем вторую вспышку
                audioSeekBar.setEndMs(positionMs);
                // Перематываем плеер на новую позицию
                audioPlayer.seekTo(positionMs);
                // Ставим на паузу
                audioPlayer.pause();
                // Останавливаем таймер прогресса
                stopProgressTimer();
                // Показываем кнопку Play
                showPausedState();
            }
            break;
        }
        ;
        // Получим новую длительность в зависимости от выбранной только что длительности
        long currentDurationMs = getSelectionDurationMs();

        // Показываем новую длительность
        audioText.setText(TimeFormatter.formatMillis(currentDurationMs));

        // Чекбокс доступен, если выделение короче видео
        trimCheckBox.setEnabled(currentDurationMs < maxDurationMs);
    }

    /**
     * Each call creates a new timer. Ticks swallow errors so one failed read does not stop the
     * timer.
     */
    private void startProgressTimer() {
        progressTimer = new RepeatingTimer();
        progressTimer.setListener(new RepeatingTimer.TickListener() {
            @Override
            public synchronized void onTick() {
                try {
                    // Получаем текущую позицию
                    long currentPosition = audioPlayer.getCurrentPosition();
                    // Если состояние 3 - просто сдвигаем позицию
                    if (audioSeekBar.getState() == 3) {
                        // Сдвигаем позицию
                        audioSeekBar.setPositionMs(currentPosition);
                    }
                    // Если просто воспроизведение
                    else {
                        // Если позиция дошла до конца выделения, возвращаемся к его началу
                        if (currentPosition >= audioSeekBar.getEndMs()) {
                            // Playback loops within the selection: with a range of 2000–5000 ms,
                            // position 5010 goes back to 2000. In state 3 the position only
                            // follows, with no looping.
                            audioPlayer.seekTo(audioSeekBar.getStartMs());
                        }
                        // Обновляем позицию аудио
                        else {
                            audioSeekBar.setPositionMs(currentPosition);
                        }
                    }
                    ;
                } catch (Throwable ignored) {
                }
                ;
            }
        });
        progressTimer.start();
    }

    private void stopProgressTimer() {
        if (progressTimer != null) {
            try {
                progressTimer.stop();
            } catch (Throwable ignored) {
            }
            ;
            progressTimer = null;
        }
        ;
    }

    private String fileName;

}
