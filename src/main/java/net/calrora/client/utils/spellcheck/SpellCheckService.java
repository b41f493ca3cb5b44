/*
 * Keeps spelling-error marks in a styled text area in step with its text. Dictionary lookups run
 * on one daemon worker thread, and style changes are applied on the JavaFX thread. Editor events
 * take a text snapshot, look words up on the worker, then post results back; a result is applied
 * only if the text at that spot still matches the snapshot. A debounced full check scans every
 * word of a snapshot and rewrites all marks in one pass. Platform checkers are initialised on the
 * worker itself, after which layout polling watches the input locale and triggers a fresh full
 * check when it changes.
 */
package net.calrora.client.utils.spellcheck;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.scene.control.IndexRange;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.viewers.richtext.MyStyledTextArea;
import net.calrora.client.utils.viewers.richtext.TextStyle;

import org.fxmisc.richtext.model.StyleSpan;
import org.fxmisc.richtext.model.StyleSpans;
import org.fxmisc.richtext.model.StyleSpansBuilder;

/**
 * Async spellcheck service that marks misspelled words in a styled text area.
 */
public class SpellCheckService {

    private static final String TAG = SpellCheckService.class.getSimpleName();

    /**
     * Delay after the last keystroke before the word at the caret is checked; public and mutable,
     * so it is read each time a pause task is scheduled.
     */
    public static long TYPING_PAUSE_MS = 1_000;
    private static final long PASTE_DEBOUNCE_MS = 300;
    /**
     * Period of the repeating locale poll; a value of zero or less turns polling off in
     * startLayoutPolling.
     */
    public static long LAYOUT_POLL_MS = 500;

    /**
     * A word must start with a letter or combining mark, then may continue with letters, marks,
     * digits, ASCII apostrophe, right single quote or hyphen; (?U) makes the classes
     * Unicode-aware. For example "3rd" yields only the match "rd", which the length filter later
     * drops.
     */
    private static final Pattern WORD_PATTERN = Pattern.compile("(?U)[\\p{L}\\p{M}][\\p{L}\\p{M}\\p{N}'\\u2019\\-]*");

    private final MyStyledTextArea area;
    private final NativeSpellChecker checker;
    private final Consumer<Boolean> readyCallback;

    /**
     * A single thread serialises every checker call, so locale switches, lookups and dictionary
     * edits never overlap; daemon so it does not keep the JVM alive.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "spellcheck-worker");
        t.setDaemon(true);
        return t;
    });

    /**
     * Debounced full-document check; cancelled by every new full check and by cancelAll.
     */
    private volatile ScheduledFuture<?> pendingFull;
    /**
     * Typing-pause check restarted on each keystroke.
     */
    private volatile ScheduledFuture<?> pendingPause;
    /**
     * One-shot delayed locale check used by onLayoutMaybeChanged.
     */
    private volatile ScheduledFuture<?> pendingPoll;
    /**
     * Repeating locale poll; at most one is kept, because startLayoutPolling stops the previous
     * one first.
     */
    private volatile ScheduledFuture<?> pollTask;

    /**
     * Starts false, so nothing is checked until setEnabled(true).
     */
    private volatile boolean enabled = false;
    /**
     * Set by notifyPaste and consumed by the next onTextChanged.
     */
    private volatile boolean pasteIncoming = false;
    /**
     * Locale last applied; compared against the detected layout so only a real change triggers a
     * recheck.
     */
    private volatile String lastKnownLocale = "";

    /**
     * Windows and macOS checkers are initialised as the first worker task, so their later lookups
     * run on the same thread that set them up. Any other checker reads its locale here directly,
     * and layout polling is then started only if the caller invokes startLayoutPolling.
     */
    public SpellCheckService(MyStyledTextArea area, NativeSpellChecker checker, Consumer<Boolean> readyCallback) {
        this.area = area;
        this.checker = checker;
        this.readyCallback = readyCallback;

        if (checker instanceof WindowsSpellChecker) {
            scheduler.submit(this::initWindowsCheckerOnWorkerThread);
        } else if (checker instanceof MacSpellChecker) {
            scheduler.submit(this::initMacCheckerOnWorkerThread);
        } else {
            lastKnownLocale = (checker != null) ? checker.getCurrentLocale() : "";
        }
    }

    public SpellCheckService(MyStyledTextArea area, NativeSpellChecker checker) {
        this(area, checker, null);
    }

    /**
     * Reads availability after init and reports it to the callback on the FX thread. It then
     * starts polling on the FX thread, and runs a full check if setEnabled(true) already happened.
     * The ready flag is copied to a local so the lambda sees the value taken at init time.
     */
    private void initWindowsCheckerOnWorkerThread() {
        WindowsSpellChecker wc = (WindowsSpellChecker) checker;
        wc.initOnCurrentThread();
        lastKnownLocale = wc.getCurrentLocale();
        boolean ready = wc.isAvailable();
        if (ClientSingleton.IS_DEBUG_MODE())
            ClientSingleton.toLog(TAG,
                    "Windows checker init on worker thread, available=" + ready + ", locale=" + lastKnownLocale);
        if (readyCallback != null)
            Platform.runLater(() -> readyCallback.accept(ready));
        Platform.runLater(this::startLayoutPolling);
        if (enabled && ready)
            scheduleFullCheck();
    }

    /**
     * Same sequence as the Windows init, using the macOS checker.
     */
    private void initMacCheckerOnWorkerThread() {
        MacSpellChecker mc = (MacSpellChecker) checker;
        mc.initOnCurrentThread();
        lastKnownLocale = mc.getCurrentLocale();
        boolean ready = mc.isAvailable();
        if (ClientSingleton.IS_DEBUG_MODE())
            ClientSingleton.toLog(TAG,
                    "macOS checker init on worker thread, available=" + ready + ", locale=" + lastKnownLocale);
        if (readyCallback != null)
            Platform.runLater(() -> readyCallback.accept(ready));
        Platform.runLater(this::startLayoutPolling);
        if (enabled && ready)
            scheduleFullCheck();
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Public API
    // ═══════════════════════════════════════════════════════════════════════

    public void setEnabled(boolean enabled) {
        // Enabling requests a debounced full check; disabling cancels queued checks and strips
        // every mark. The layout poll keeps running either way but does nothing while disabled.
        this.enabled = enabled;
        if (ClientSingleton.IS_DEBUG_MODE())
            ClientSingleton.toLog(TAG,
                    "setEnabled=" + enabled + " thread=" + Thread.currentThread().getName());
        if (enabled) {
            scheduleFullCheck();
        } else {
            cancelAll();
            clearAllMarks();
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public NativeSpellChecker getChecker() {
        return checker;
    }

    /**
     * Runs on the FX thread. For Windows it asks for the layout of the FX thread itself by its
     * native thread id, since that thread receives keyboard input; other checkers use
     * readCurrentLocale. An empty result is ignored.
     */
    private void checkLocaleOnFxThread() {
        if (!enabled || checker == null)
            return;

        String newLocale;
        if (checker instanceof WindowsSpellChecker) {
            int fxThreadId = net.calrora.client.utils.spellcheck.WindowsLanguageDetector.KernelExt.INSTANCE
                    .GetCurrentThreadId();
            newLocale = WindowsLanguageDetector.getBcp47ForThread(fxThreadId);
        } else {
            newLocale = readCurrentLocale();
        }

        if (!newLocale.isEmpty() && !newLocale.equals(lastKnownLocale)) {
            if (ClientSingleton.IS_DEBUG_MODE())
                ClientSingleton.toLog(TAG, "Layout: " + lastKnownLocale + " → " + newLocale);
            // Updated before the worker task runs, so polls arriving meanwhile do not queue the
            // same switch again.
            lastKnownLocale = newLocale;
            clearAllMarks();
            // Locale switch and full check share the single worker, so the check always runs after
            // the new dictionary is set.
            scheduler.submit(() -> {
                checker.setCurrentLocale(newLocale);
                scheduleFullCheck();
            });
        }
    }

    /**
     * Debounces layout hints to 300 ms: a burst of calls cancels the earlier delayed checks, and
     * only the last one reaches checkLocaleOnFxThread on the FX thread.
     */
    public void onLayoutMaybeChanged() {
        if (!enabled || checker == null)
            return;
        ScheduledFuture<?> prev = pendingPoll;
        if (prev != null && !prev.isDone())
            prev.cancel(false);
        pendingPoll = scheduler.schedule(() -> {
            Platform.runLater(this::checkLocaleOnFxThread);
        }, 300, TimeUnit.MILLISECONDS);
    }

    public void startLayoutPolling() {
        if (LAYOUT_POLL_MS <= 0)
            return;
        stopLayoutPolling();
        // The first poll runs one period after start, e.g. 500 ms, then every 500 ms; each tick
        // only posts the real check to the FX thread.
        pollTask = scheduler.scheduleAtFixedRate(
                () -> Platform.runLater(this::checkLocaleOnFxThread),
                LAYOUT_POLL_MS, LAYOUT_POLL_MS, TimeUnit.MILLISECONDS);
    }

    public void stopLayoutPolling() {
        ScheduledFuture<?> p = pollTask;
        // cancel(false) lets an already running tick finish; it only prevents further runs.
        if (p != null && !p.isDone())
            p.cancel(false);
        pollTask = null;
    }

    // ── Typing events ──────────────────────────────────────────────────────

    public void onWordBoundary(int caretPos) {
        if (!isReady())
            return;
        cancelPause();

        // caretPos - 1 is the character before the boundary. For snapshot "helo" and caretPos 4,
        // the range is [0,4) and the clear span is [0,5), which also covers the boundary
        // character. With no word there, only [caretPos, caretPos+1) is cleared; clearSpansInRange
        // clamps the end to the text length.
        final String snapshot = area.getText();
        final IndexRange preRange = wordRangeAt(snapshot, caretPos - 1);
        final int clearStart = preRange != null ? preRange.getStart() : caretPos;
        final int clearEnd = preRange != null ? preRange.getEnd() + 1 : caretPos + 1;

        // Old marks are cleared before the lookup, so a retyped word does not keep a stale
        // underline while the worker is busy.
        Platform.runLater(() -> clearSpansInRange(clearStart, clearEnd));

        scheduler.execute(() -> {
            final IndexRange wordRange = wordRangeAt(snapshot, caretPos - 1);
            if (wordRange == null)
                return;
            final String word = snapshot.substring(wordRange.getStart(), wordRange.getEnd());
            if (word.isBlank())
                return;
            // Words shorter than three characters and pure digit strings are never sent to the
            // checker.
            if (word.length() < 3)
                return;
            if (word.chars().allMatch(Character::isDigit))
                return;

            final boolean error = !checker.isCorrect(word);

            // Back on the FX thread, the result is applied only if the area still holds the same
            // word at the same offsets. Any edit in between, or an index error, drops the result
            // instead of marking the wrong text.
            Platform.runLater(() -> {
                try {
                    final int safeEnd = Math.min(wordRange.getEnd(), area.getLength());
                    if (wordRange.getStart() >= safeEnd)
                        return;
                    String current = area.getText().substring(wordRange.getStart(), safeEnd);
                    if (!current.equals(word))
                        return;
                } catch (Exception ignored) {
                    return;
                }
                markRange(wordRange, error);
            });
        });
    }

    /**
     * Each keystroke cancels the previous pause task and starts a new TYPING_PAUSE_MS timer. When
     * it fires, the text and caret are read on the FX thread, the word is checked on the worker,
     * and the mark is applied back on the FX thread. Readiness is tested again because the service
     * may have been disabled during the pause.
     */
    public void onKeyTyped() {
        if (!isReady())
            return;
        cancelPause();

        pendingPause = scheduler.schedule(() -> {
            Platform.runLater(() -> {
                if (!isReady())
                    return;
                final String snapshot = area.getText();
                final int caretPos = area.getCaretPosition();
                scheduler.execute(() -> {
                    final IndexRange wordRange = wordRangeAt(snapshot, caretPos - 1);
                    if (wordRange == null)
                        return;
                    final String word = snapshot.substring(wordRange.getStart(), wordRange.getEnd());
                    if (word.isBlank())
                        return;
                    if (word.length() < 3)
                        return;
                    if (word.chars().allMatch(Character::isDigit))
                        return;

                    final boolean error = !checker.isCorrect(word);

                    Platform.runLater(() -> {
                        try {
                            final int safeEnd = Math.min(wordRange.getEnd(), area.getLength());
                            if (wordRange.getStart() >= safeEnd)
                                return;
                            String current = area.getText().substring(wordRange.getStart(), safeEnd);
                            if (!current.equals(word))
                                return;
                        } catch (Exception ignored) {
                            return;
                        }
                        markRange(wordRange, error);
                    });
                });
            });
        }, TYPING_PAUSE_MS, TimeUnit.MILLISECONDS);
    }

    public void notifyPaste() {
        pasteIncoming = true;
    }

    /**
     * Only a change preceded by notifyPaste does anything here; it switches to a full check,
     * because pasted text can contain many words. Other changes rely on the word-boundary and
     * pause paths.
     */
    public void onTextChanged() {
        if (!isReady())
            return;
        if (pasteIncoming) {
            pasteIncoming = false;
            scheduleFullCheck();
        }
    }

    /**
     * Runs even when disabled. The end is clamped to the current length, and a start at or past
     * the end clears nothing.
     */
    public void onTextDeleted(int start, int end) {
        Platform.runLater(() -> {
            int len = area.getLength();
            if (start >= len)
                return;
            clearRange(new IndexRange(start, Math.min(end, len)));
        });
    }

    /**
     * An empty area with pos 0 clears every mark, while any other out-of-range pos is ignored. If
     * no word covers pos, only the single character at pos is unmarked, after checking it still
     * exists.
     */
    public void clearAtPosition(int pos) {
        if (!isReady())
            return;
        final int len = area.getLength();
        if (pos == 0 && len == 0) {
            clearAllMarks();
            return;
        }
        if (pos < 0 || pos >= len)
            return;
        final String snapshot = area.getText();

        scheduler.execute(() -> {
            IndexRange wordRange = wordRangeAt(snapshot, pos);
            if (wordRange == null) {
                Platform.runLater(() -> {
                    if (pos < area.getLength()) {
                        clearRange(new IndexRange(pos, pos + 1));
                    }
                });
                return;
            }
            Platform.runLater(() -> clearRange(wordRange));
        });
    }

    /**
     * Looks up the word at start in the snapshot. With no word, the replaced span is unmarked,
     * clamped to the snapshot length. Otherwise the word is marked or unmarked; short or all-digit
     * words always end up unmarked.
     */
    public void recheckRange(int start, int replacementLength) {
        if (!isReady())
            return;
        final String snapshot = area.getText();
        scheduler.execute(() -> {
            IndexRange wordRange = wordRangeAt(snapshot, start);
            if (wordRange == null) {
                Platform.runLater(() -> clearRange(
                        new IndexRange(start, Math.min(start + replacementLength, snapshot.length()))));
                return;
            }
            String word = snapshot.substring(wordRange.getStart(), wordRange.getEnd());
            if (word.isBlank()) {
                Platform.runLater(() -> clearRange(wordRange));
                return;
            }
            boolean error = word.length() >= 3
                    && !word.chars().allMatch(Character::isDigit)
                    && !checker.isCorrect(word);
            Platform.runLater(() -> markRange(wordRange, error));
        });
    }

    public void forceFullCheck() {
        if (enabled)
            scheduleFullCheck();
    }

    /**
     * The callback is always invoked on the FX thread and must not be null; a null checker or word
     * yields an empty list without touching the worker.
     */
    public void getSuggestionsAsync(String word, Consumer<List<String>> callback) {
        if (checker == null || word == null) {
            Platform.runLater(() -> callback.accept(new ArrayList<>()));
            return;
        }
        scheduler.execute(() -> {
            List<String> suggestions = checker.getSuggestions(word);
            Platform.runLater(() -> callback.accept(suggestions));
        });
    }

    public void addToUserDictionaryAsync(String word) {
        if (checker == null || word == null)
            return;
        scheduler.execute(() -> {
            // A full check follows on the same worker, so every occurrence of the newly added word
            // loses its mark.
            checker.addToUserDictionary(word);
            scheduleFullCheck();
        });
    }

    public void ignoreWordAsync(String word) {
        if (checker == null || word == null)
            return;
        // Only tells the checker to ignore the word; existing marks stay until the next check.
        scheduler.execute(() -> checker.ignoreWord(word));
    }

    /**
     * shutdownNow drops queued tasks and interrupts a running one. Any later call that submits
     * work to the scheduler is rejected by the executor, so the service must not be used after
     * this.
     */
    public void shutdown() {
        stopLayoutPolling();
        ScheduledFuture<?> p = pendingPoll;
        if (p != null && !p.isDone())
            p.cancel(false);
        scheduler.shutdownNow();
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Internal
    // ═══════════════════════════════════════════════════════════════════════

    private void scheduleFullCheck() {
        // Cancelling first means the latest request wins and a pending typing-pause check cannot
        // overwrite the full result.
        cancelAll();
        // The snapshot must be read on the FX thread. Other callers hand this method to
        // TimerExecutor.startInGUI to be run again, and only that later run takes the snapshot and
        // schedules the work.
        if (Platform.isFxApplicationThread()) {
            final String snapshot = area.getText();
            if (ClientSingleton.IS_DEBUG_MODE())
                ClientSingleton.toLog(TAG,
                        "scheduleFullCheck: snapshot.len=" + snapshot.length() + " enabled=" + enabled);

            // Runs 300 ms later on the worker; readiness is rechecked there because the service
            // may have been disabled or the checker may still be unavailable.
            pendingFull = scheduler.schedule(() -> {
                boolean ready = isReady();
                if (ClientSingleton.IS_DEBUG_MODE())
                    ClientSingleton.toLog(TAG,
                            "fullCheck task: isReady=" + ready
                                    + " enabled=" + enabled
                                    + " available=" + (checker != null && checker.isAvailable()));
                if (!ready)
                    return;
                List<IndexRange> errors = findAllErrors(snapshot);
                if (ClientSingleton.IS_DEBUG_MODE())
                    ClientSingleton.toLog(TAG, "fullCheck found errors=" + errors.size());
                // Errors are offsets into the snapshot, so they are applied only together with
                // that snapshot for comparison.
                Platform.runLater(() -> applyAllErrors(snapshot, errors));
            }, 300, TimeUnit.MILLISECONDS);
        } else {
            if (ClientSingleton.IS_DEBUG_MODE())
                ClientSingleton.toLog(TAG, "scheduleFullCheck: not on FX thread, rescheduling");
            TimerExecutor.getInstance().startInGUI(this::scheduleFullCheck);
        }
    }

    private void cancelAll() {
        cancelPending();
        cancelPause();
    }

    private void cancelPending() {
        ScheduledFuture<?> t = pendingFull;
        if (t != null && !t.isDone())
            t.cancel(false);
    }

    private void cancelPause() {
        ScheduledFuture<?> t = pendingPause;
        if (t != null && !t.isDone())
            t.cancel(false);
    }

    /**
     * Runs on the worker and returns offsets into the given text, using the same length and digit
     * filters as the per-word paths.
     */
    private List<IndexRange> findAllErrors(String text) {
        List<IndexRange> errors = new ArrayList<>();
        Matcher m = WORD_PATTERN.matcher(text);
        while (m.find()) {
            String word = m.group();
            if (word.length() < 3)
                continue;
            if (word.chars().allMatch(Character::isDigit))
                continue;
            if (!checker.isCorrect(word))
                errors.add(new IndexRange(m.start(), m.end()));
        }
        return errors;
    }

    /**
     * Re-queues itself while the area is mid-update, and drops the result if the text no longer
     * equals the snapshot. Old error flags are cleared in one write only when some exist or new
     * ones will be added, so a clean text with no errors is left untouched. Each error range is
     * then bounds-checked, trimmed of whitespace and flagged, keeping its other style attributes.
     */
    private void applyAllErrors(String expectedText, List<IndexRange> errors) {
        if (!enabled)
            return;
        if (area.beingUpdatedProperty().getValue()) {
            Platform.runLater(() -> applyAllErrors(expectedText, errors));
            return;
        }
        String currentText = area.getText();
        if (!currentText.equals(expectedText)) {
            if (ClientSingleton.IS_DEBUG_MODE())
                ClientSingleton.toLog(TAG,
                        "applyAllErrors: text mismatch, skipping"
                                + " (expected.len=" + expectedText.length()
                                + " current.len=" + currentText.length() + ")");
            return;
        }
        final int length = area.getLength();
        if (length == 0)
            return;
        try {
            StyleSpans<TextStyle> all = area.getStyleSpans(0, length);
            boolean hasAny = false;
            for (StyleSpan<TextStyle> s : all) {
                if (s.getStyle().getSpellError().orElse(false)) {
                    hasAny = true;
                    break;
                }
            }
            if (hasAny || !errors.isEmpty()) {
                StyleSpans<TextStyle> cleared = all.mapStyles(style -> style.getSpellError().orElse(false)
                        ? style.updateSpellError(false)
                        : style);
                area.setStyleSpans(0, cleared);
            }
            for (IndexRange error : errors) {
                int start = error.getStart();
                int end = error.getEnd();
                if (start < 0 || end > length || start >= end)
                    continue;
                while (start < end && Character.isWhitespace(expectedText.charAt(start)))
                    start++;
                while (end > start && Character.isWhitespace(expectedText.charAt(end - 1)))
                    end--;
                if (start >= end)
                    continue;
                StyleSpans<TextStyle> wordSpans = area.getStyleSpans(start, end);
                StyleSpans<TextStyle> marked = wordSpans.mapStyles(style -> style.updateSpellError(true));
                area.setStyleSpans(start, marked);
            }
            // Follows the caret after restyling so that rewriting spans does not leave the view
            // scrolled away from it.
            if (area.isEditable())
                Platform.runLater(area::requestFollowCaret);
        } catch (Exception ignored) {
        }
    }

    /**
     * Sets or clears the error flag across the range span by span, keeping every other style
     * attribute. The end is clamped to the current length and surrounding whitespace is trimmed,
     * and it retries on a later pulse while the area is being updated.
     */
    private void markRange(final IndexRange range, final boolean error) {
        if (area.beingUpdatedProperty().getValue()) {
            Platform.runLater(() -> markRange(range, error));
            return;
        }
        final int length = area.getLength();
        int start = range.getStart();
        int end = Math.min(range.getEnd(), length);
        if (start >= end)
            return;
        String text = area.getText();
        while (start < end && Character.isWhitespace(text.charAt(start)))
            start++;
        while (end > start && Character.isWhitespace(text.charAt(end - 1)))
            end--;
        if (start >= end)
            return;
        try {
            StyleSpans<TextStyle> existing = area.getStyleSpans(start, end);
            StyleSpansBuilder<TextStyle> builder = new StyleSpansBuilder<>();
            for (StyleSpan<TextStyle> span : existing) {
                builder.add(span.getStyle().updateSpellError(error), span.getLength());
            }
            area.setStyleSpans(start, builder.create());
        } catch (Exception ignored) {
        }
    }

    /**
     * Clearing is marking with false, so it follows the same clamping, trimming and retry rules.
     */
    private void clearRange(IndexRange range) {
        markRange(range, false);
    }

    public void clearInsertion(final int start, final int end) {
        clearSpansInRange(start, end);
    }

    /**
     * Unlike clearRange, this writes styles only when at least one span in the clamped range
     * carries an error flag, so ordinary typing does not cause needless style writes.
     */
    private void clearSpansInRange(final int start, final int end) {
        if (area.beingUpdatedProperty().getValue()) {
            final int s = start, e = end;
            Platform.runLater(() -> clearSpansInRange(s, e));
            return;
        }
        final int length = area.getLength();
        final int safeEnd = Math.min(end, length);
        if (start >= safeEnd)
            return;
        try {
            StyleSpans<TextStyle> spans = area.getStyleSpans(start, safeEnd);
            boolean hasError = false;
            for (StyleSpan<TextStyle> span : spans) {
                if (span.getStyle().getSpellError().orElse(false)) {
                    hasError = true;
                    break;
                }
            }
            if (!hasError)
                return;
            area.setStyleSpans(start,
                    spans.mapStyles(style -> style.getSpellError().orElse(false)
                            ? style.updateSpellError(false)
                            : style));
        } catch (Exception ignored) {
        }
    }

    /**
     * Callable from any thread; it hops to the FX thread and waits out updates in progress. Every
     * span is rebuilt with the flag off, and the count is used only for logging.
     */
    public void clearAllMarks() {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(this::clearAllMarks);
            return;
        }
        if (area.beingUpdatedProperty().getValue()) {
            if (ClientSingleton.IS_DEBUG_MODE())
                ClientSingleton.toLog(TAG, "clearAllMarks: beingUpdated=true, retrying");
            Platform.runLater(this::clearAllMarks);
            return;
        }
        final int length = area.getLength();
        if (ClientSingleton.IS_DEBUG_MODE())
            ClientSingleton.toLog(TAG,
                    "clearAllMarks: length=" + length
                            + " thread=" + Thread.currentThread().getName());
        try {
            StyleSpans<TextStyle> spans = area.getStyleSpans(0, length);
            int errorCount = 0;
            for (StyleSpan<TextStyle> s : spans) {
                if (s.getStyle().getSpellError().orElse(false)) {
                    errorCount++;
                }
            }
            if (ClientSingleton.IS_DEBUG_MODE())
                ClientSingleton.toLog(TAG,
                        "clearAllMarks: errorSpans=" + errorCount);

            StyleSpansBuilder<TextStyle> builder = new StyleSpansBuilder<>();
            for (StyleSpan<TextStyle> span : spans) {
                builder.add(span.getStyle().updateSpellError(false), span.getLength());
            }
            area.setStyleSpans(0, builder.create());

            if (ClientSingleton.IS_DEBUG_MODE())
                ClientSingleton.toLog(TAG, "clearAllMarks: done");

            if (area.isEditable())
                Platform.runLater(area::requestFollowCaret);
        } catch (Exception e) {
            if (ClientSingleton.IS_DEBUG_MODE())
                ClientSingleton.toLog(TAG,
                        "clearAllMarks: exception=" + e.getMessage());
        }
    }

    /**
     * Enabled, checker present and checker reporting itself available; all three are needed before
     * any lookup.
     */
    private boolean isReady() {
        return enabled && checker != null && checker.isAvailable();
    }

    /**
     * Picks the locale source by checker type, falling back to the Hunspell locale for checkers
     * that are neither Windows nor macOS.
     */
    private String readCurrentLocale() {
        if (checker instanceof WindowsSpellChecker) {
            return WindowsLanguageDetector.getBcp47();
        }
        if (checker instanceof MacSpellChecker) {
            return MacLanguageDetector.getCurrentLocale();
        }
        return WindowsLanguageDetector.getHunspellLocale();
    }

    /**
     * Unlike WORD_PATTERN, a word here may start with a digit. Leading whitespace is skipped
     * forward, and a non-word character steps back only one place. For "say don't!" at pos 9, the
     * position moves to 8, expands to [4,9) and returns "don't". Apostrophes and hyphens at either
     * edge are trimmed, so "-abc'" gives "abc", and results under three characters return null.
     */
    public static IndexRange wordRangeAt(String text, int pos) {
        if (pos < 0 || pos >= text.length())
            return null;

        while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
            pos++;
        if (pos >= text.length())
            return null;

        char c = text.charAt(pos);
        if (!Character.isLetter(c) && !Character.isDigit(c)
                && c != '\'' && c != '\u2019' && c != '-') {
            if (pos > 0) {
                pos--;
                c = text.charAt(pos);
                if (!Character.isLetter(c) && !Character.isDigit(c)
                        && c != '\'' && c != '\u2019' && c != '-') {
                    return null;
                }
            } else {
                return null;
            }
        }
        int start = pos;
        while (start > 0 && isWordChar(text.charAt(start - 1)))
            start--;
        int end = pos + 1;
        while (end < text.length() && isWordChar(text.charAt(end)))
            end++;
        while (end > start && !Character.isLetterOrDigit(text.charAt(end - 1)))
            end--;
        while (start < end && !Character.isLetterOrDigit(text.charAt(start)))
            start++;
        if (end - start < 3)
            return null;
        return new IndexRange(start, end);
    }

    /**
     * Same extra characters as the regex continuation, minus combining marks.
     */
    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '\'' || c == '\u2019' || c == '-';
    }
}
