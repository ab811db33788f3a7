/*
 * Plays a timed, two-scene launch animation in a fixed 360x500 design space, then runs a
 * completion callback once. start() stores the callback, picks a short or long duration from the
 * animator settings, and arms a first-draw deadline. The first onDraw with a nonzero size starts
 * the clock and posts a fallback finish. Unless motion is reduced, it also starts a per-frame loop
 * that updates elapsed and invalidates. drawFrameAt turns elapsed time into a cross-fade between
 * the two scenes, all drawn with one shared Paint configured through fill and stroke. finish, stop
 * and onDetachedFromWindow remove the posted runnables.
 */
package com.milarel.android;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;

public final class GhostLaunchView extends View {
  /**
   * Full timeline: the first scene animates over 0–3300 ms, the scenes cross-fade over 3350–4000
   * ms, the second scene animates over 3350–6900 ms, and everything fades out over 6900–7400 ms.
   */
  public static final long DURATION_MILLIS = 7400L;
  /**
   * Used when reduced motion is preferred. drawFrameAt then shows only the first scene at full
   * progress, so this timer alone decides when the screen ends.
   */
  private static final long STATIC_DURATION_MILLIS = 2800L;
  /**
   * If no sized draw has started the clock by this time after start(), firstDrawDeadline finishes
   * the sequence.
   */
  private static final long FIRST_DRAW_TIMEOUT_MILLIS = 4000L;
  private static final long ORIGINAL_SCENE_MILLIS = 3300L;
  private static final long TRANSITION_START_MILLIS = 3350L;
  private static final long TRANSITION_END_MILLIS = 4000L;
  private static final long EXIT_START_MILLIS = 6900L;

  private static final int DARK = Color.rgb(7, 16, 23);
  private static final int CYAN = Color.rgb(32, 197, 238);

  /**
   * Shared by every draw helper. fill resets colour, alpha, shader and path effect, but not
   * typeface, text size or shadow layer, so text and shadow code set those itself.
   */
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Path ghost = new Path();
  private final Path bubble = new Path();
  private final Path outgoing = new Path();
  private final Path incoming = new Path();
  private final RectF bounds = new RectF();
  /**
   * Dashes of 2 units on and 6 units off, measured in design units because they are drawn under
   * the design-space scale.
   */
  private final DashPathEffect dashes = new DashPathEffect(new float[] {2f, 6f}, 0f);
  private final Typeface titleFace = Typeface.create("sans-serif", Typeface.BOLD);
  private final Typeface detailFace = Typeface.create("sans-serif", Typeface.NORMAL);
  private final Typeface cipherFace = Typeface.create("monospace", Typeface.NORMAL);
  /**
   * Gradient coordinates are in design units and match the first scene's circle at (180,146) with
   * radius 168.
   */
  private final Shader halo = new RadialGradient(
      180f, 146f, 168f,
      new int[] {
          Color.argb(28, 32, 197, 238),
          Color.argb(8, 32, 197, 238),
          Color.TRANSPARENT
      },
      new float[] {0f, 0.56f, 1f},
      Shader.TileMode.CLAMP);
  /**
   * Runs along the diagonal of the ghost path's bounding box, from (130,73) to (230,193).
   */
  private final Shader brandStroke = new LinearGradient(
      130f, 73f, 230f, 193f,
      new int[] {Color.rgb(124, 247, 255), Color.rgb(0, 221, 245), CYAN},
      null,
      Shader.TileMode.CLAMP);

  /**
   * Cleared before it is invoked, so a second finish cannot call it again.
   */
  private Runnable completion;
  /**
   * Uptime at the first sized draw, not at start(), so time spent before layout is not counted.
   */
  private long startedAt;
  private long elapsed;
  private long duration;
  /**
   * Guards start(). stop() also sets it, so start() after stop() does nothing.
   */
  private boolean started;
  private boolean running;
  private boolean reducedMotion;
  /**
   * Set by the first draw with a nonzero size and never reset afterwards.
   */
  private boolean clockStarted;

  /**
   * Idempotent: the running check makes only the first call do anything. The callback is copied to
   * a local and the field nulled before the call, so re-entry cannot run it twice.
   */
  private final Runnable finish = new Runnable() {
    @Override
    public void run() {
      if (!running) {
        return;
      }
      running = false;
      removeCallbacks(frame);
      removeCallbacks(firstDrawDeadline);
      removeCallbacks(this);
      final Runnable callback = completion;
      completion = null;
      if (callback != null) {
        callback.run();
      }
    }
  };

  private final Runnable firstDrawDeadline = new Runnable() {
    @Override
    public void run() {
      // If the first render cannot be completed for any reason, prefer opening
      // the app over trapping the user behind the brand screen.
      if (running && !clockStarted) {
        finish.run();
      }
    }
  };

  /**
   * Frame loop. Example: with startedAt 1000 and uptime 4500, elapsed becomes 3500 (clamped to
   * 0..duration), a redraw is requested, and the loop reposts itself for the next vsync.
   */
  private final Runnable frame = new Runnable() {
    @Override
    public void run() {
      if (!running || !clockStarted) {
        return;
      }
      elapsed = Math.min(duration, Math.max(0L, SystemClock.uptimeMillis() - startedAt));
      invalidate();
      // The invalidate above still produces a last frame at elapsed == duration before finish
      // stops the loop.
      if (elapsed >= duration) {
        finish.run();
      } else {
        postOnAnimation(this);
      }
    }
  };

  public GhostLaunchView(Context context) {
    super(context);
    setBackgroundColor(DARK);
    // Being clickable makes the view consume touches, so views beneath it get none while it is
    // showing.
    setClickable(true);
    setFocusable(false);
    // No saved state, so a recreated view always starts from its initial fields.
    setSaveEnabled(false);
    setSaveFromParentEnabled(false);
    setContentDescription(
        "Ghost Chat. Sua conversa passa. O servidor não guarda as mensagens. Abrindo.");
    setImportantForAutofill(IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
    setImportantForContentCapture(IMPORTANT_FOR_CONTENT_CAPTURE_NO_EXCLUDE_DESCENDANTS);
    // Ghost outline: straight sides rising to y=126, a dome capped at y=73 from two cubics, and a
    // zigzag hem alternating between y=193 and y=178.
    ghost.moveTo(130f, 193f);
    ghost.lineTo(130f, 126f);
    ghost.cubicTo(130f, 94f, 151f, 73f, 180f, 73f);
    ghost.cubicTo(209f, 73f, 230f, 94f, 230f, 126f);
    ghost.lineTo(230f, 193f);
    ghost.lineTo(213f, 178f);
    ghost.lineTo(196f, 193f);
    ghost.lineTo(180f, 178f);
    ghost.lineTo(164f, 193f);
    ghost.lineTo(147f, 178f);
    ghost.close();

    // The outgoing curve runs from (154,394) to (206,444). The incoming curve runs back between
    // the same endpoints with its control points below. drawPacket reuses these control points so
    // packets ride on the dashed curves.
    outgoing.moveTo(154f, 394f);
    outgoing.cubicTo(184f, 394f, 178f, 444f, 206f, 444f);
    incoming.moveTo(206f, 444f);
    incoming.cubicTo(178f, 472f, 184f, 422f, 154f, 394f);
  }

  /**
   * Starts the launch sequence once; later calls are ignored.
   * The completion runs at most once.
   */
  public void start(final Runnable onFinished) {
    if (started) {
      return;
    }
    started = true;
    completion = onFinished;
    // Read once per start(), so a settings change mid-sequence keeps the original duration.
    reducedMotion = prefersReducedMotion();
    duration = reducedMotion ? STATIC_DURATION_MILLIS : DURATION_MILLIS;
    elapsed = 0L;
    running = true;
    // Requests the first draw; that draw, not this call, starts the clock.
    invalidate();
    postDelayed(firstDrawDeadline, FIRST_DRAW_TIMEOUT_MILLIS);
  }

  /** Stops the current render loop without invoking the completion callback. */
  public void stop() {
    // clockStarted is left as is. Because started stays true, the sequence cannot be restarted on
    // this instance.
    started = true;
    running = false;
    completion = null;
    removeCallbacks(frame);
    removeCallbacks(firstDrawDeadline);
    removeCallbacks(finish);
  }

  /**
   * Example: an animator duration scale of 0.5 or lower (including 0) counts as reduced motion,
   * and 1.0 does not. If the setting cannot be read, the full animation is used.
   */
  private boolean prefersReducedMotion() {
    if (!ValueAnimator.areAnimatorsEnabled()) {
      return true;
    }
    try {
      return Settings.Global.getFloat(
              getContext().getContentResolver(),
              Settings.Global.ANIMATOR_DURATION_SCALE,
              1f) <= 0.5f;
    } catch (RuntimeException ignored) {
      return false;
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    final int save = canvas.save();
    try {
      drawFrameAt(canvas, getWidth(), getHeight(), elapsed, reducedMotion);
      // Only a draw while running with a real size starts the clock. Draws before start() or
      // before layout leave the timers alone.
      if (running && !clockStarted && getWidth() > 0 && getHeight() > 0) {
        clockStarted = true;
        startedAt = SystemClock.uptimeMillis();
        removeCallbacks(firstDrawDeadline);
        // Fallback that finishes the sequence even if animation frames stop arriving.
        postDelayed(finish, duration + (reducedMotion ? 0L : 60L));
        if (!reducedMotion) {
          postOnAnimation(frame);
        }
      }
    } catch (RuntimeException ignored) {
      // Never leave a first-run user on a blank launch surface because of an
      // unexpected rendering/device fault.
      canvas.drawColor(DARK);
      if (running) {
        post(finish);
      }
    } finally {
      // Restores to the count saved before drawing, including when the catch path ran.
      canvas.restoreToCount(save);
    }
  }

  /** Deterministic renderer for a given elapsed time. */
  public void drawFrameAt(Canvas canvas, int width, int height, long frameElapsed,
      boolean reducedMotion) {
    // Depends only on its arguments and the view's resources, so any canvas can be rendered for
    // any time.
    canvas.drawColor(DARK);
    if (width <= 0 || height <= 0) {
      return;
    }
    final float density = getResources().getDisplayMetrics().density;
    // Font scale only ever enlarges the text; the title methods cap it further.
    final float textScale =
        Math.max(1f, getResources().getConfiguration().fontScale);
    // Fits the 360x500 design into the view minus 16dp horizontal and 20dp vertical margins on
    // each side, capped at 2x density. Example: 1080x2340 at density 3 gives
    // min((1080-96)/360=2.73, (2340-120)/500=4.44, 6), so 2.73.
    final float scale =
        Math.min(
            Math.min((width - 32f * density) / 360f, (height - 40f * density) / 500f),
            2f * density);
    // Negative or zero when the view is no larger than its margins. Only the background is drawn
    // then.
    if (scale <= 0f) {
      return;
    }
    // Clamped to the full timeline length whatever duration is in use.
    final float finalizedElapsed =
        Math.max(0L, Math.min(DURATION_MILLIS, frameElapsed));
    final float originalProgress = reducedMotion
        ? 1f
        : clamp(finalizedElapsed / ORIGINAL_SCENE_MILLIS);
    final int save = canvas.save();
    // These three transforms land the design-space centre (180,250) on the view centre.
    canvas.translate(width * 0.5f, height * 0.5f);
    canvas.scale(scale, scale);
    canvas.translate(-180f, -250f);

    // Example: elapsed 3675 gives window 0.5 and smooth 0.5, so both scenes draw at about half
    // alpha. Under reduced motion, transition 0 and sceneExit 1 leave only the first scene, fully
    // opaque.
    final float transition = reducedMotion ? 0f : smooth(window(finalizedElapsed, TRANSITION_START_MILLIS, TRANSITION_END_MILLIS));
    final float sceneExit = reducedMotion ? 1f : 1f - smooth(window(finalizedElapsed, EXIT_START_MILLIS, DURATION_MILLIS));
    if (transition < 1f) {
      final int originalAlpha = Math.round((1f - transition) * 255f * sceneExit);
      // Layer alpha fades the whole scene as one image, so overlapping shapes do not show through
      // each other during the fade.
      final int layer = canvas.saveLayerAlpha(0f, 0f, 360f, 500f, originalAlpha);
      drawOriginalScene(canvas, textScale, originalProgress, reducedMotion);
      canvas.restoreToCount(layer);
    }
    if (transition > 0f) {
      final int technologyAlpha = Math.round(transition * 255f * sceneExit);
      final int layer = canvas.saveLayerAlpha(0f, 0f, 360f, 500f, technologyAlpha);
      // Second-scene progress runs from 0 at 3350 ms to 1 at 6900 ms, continuing through the exit
      // fade.
      drawTechnologyScene(canvas, textScale, window(finalizedElapsed, TRANSITION_START_MILLIS, EXIT_START_MILLIS));
      canvas.restoreToCount(layer);
    }
    canvas.restoreToCount(save);
  }

  private void drawOriginalScene(Canvas canvas, float textScale, float originalProgress,
      boolean reducedMotion) {
    fill(Color.WHITE, 255);
    paint.setShader(halo);
    canvas.drawCircle(180f, 146f, 168f, paint);
    paint.setShader(null);

    drawAmbient(canvas);
    // Example: originalProgress 0.21 gives window 0.5 and easeOut 0.875, so the left bubble is
    // mostly in. The right bubble appears later, at 0.56–0.73.
    final float leftReveal = reducedMotion ? 1f : easeOut(window(originalProgress, 0.12f, 0.30f));
    final float rightReveal = reducedMotion ? 1f : easeOut(window(originalProgress, 0.56f, 0.73f));
    stroke(CYAN, 22, 1f);
    paint.setPathEffect(dashes);
    canvas.drawPath(outgoing, paint);
    canvas.drawPath(incoming, paint);
    paint.setPathEffect(null);
    if (!reducedMotion) {
      // The outgoing packet travels after the left bubble appears, and the returning packet after
      // the right bubble.
      drawPacket(canvas, window(originalProgress, 0.32f, 0.56f), false);
      drawPacket(canvas, window(originalProgress, 0.74f, 0.90f), true);
    }

    // Unrevealed bubbles sit 8 units lower and 12 units outward, then slide to (18,362) and
    // (206,414).
    final float leftY = 362f + ((1f - leftReveal) * 8f);
    final float leftX = 18f - ((1f - leftReveal) * 12f);
    drawBubble(canvas, leftX, leftY, leftReveal, false);
    final float rightY = 414f + ((1f - rightReveal) * 8f);
    final float rightX = 206f + ((1f - rightReveal) * 12f);
    drawBubble(canvas, rightX, rightY, rightReveal, true);

    drawGhost(canvas, 1.5f, 140f);
    drawTitle(canvas, textScale, 1f);
  }

  /**
   * Scales around the design point (180,140) and moves it to (180, centerY). Layers, bottom to
   * top: faint shadow oval, dark fill masking what lies behind, two wide faint glow strokes,
   * gradient stroke with shadow, thin highlight, eyes.
   */
  private void drawGhost(Canvas canvas, float glyphScale, float centerY) {
    final int save = canvas.save();
    canvas.translate(180f, centerY);
    canvas.scale(glyphScale, glyphScale);
    canvas.translate(-180f, -140f);
    fill(CYAN, 19);
    bounds.set(157f, 202f, 203f, 206f);
    canvas.drawOval(bounds, paint);
    fill(DARK, 255);
    canvas.drawPath(ghost, paint);
    stroke(CYAN, 13, 22f);
    canvas.drawPath(ghost, paint);
    stroke(CYAN, 32, 14f);
    canvas.drawPath(ghost, paint);
    stroke(CYAN, 255, 7.5f);
    // Set after stroke() because fill inside it clears the shader.
    paint.setShader(brandStroke);
    paint.setShadowLayer(8f, 0f, 0f, Color.rgb(0, 165, 255));
    canvas.drawPath(ghost, paint);
    // fill does not reset the shadow layer, so it must be cleared here or every later draw would
    // cast a shadow.
    paint.clearShadowLayer();
    paint.setShader(null);
    stroke(Color.rgb(185, 252, 255), 210, 1f);
    canvas.drawPath(ghost, paint);
    fill(CYAN, 26);
    canvas.drawCircle(163f, 127f, 9f, paint);
    canvas.drawCircle(197f, 127f, 9f, paint);
    fill(CYAN, 255);
    canvas.drawCircle(163f, 127f, 4.8f, paint);
    canvas.drawCircle(197f, 127f, 4.8f, paint);
    canvas.restoreToCount(save);
  }

  /**
   * progress (0..1) drives the circuit fade-ins, the rotation of the arcs and dots, and the fill
   * of the bar at the bottom.
   */
  private void drawTechnologyScene(Canvas canvas, float textScale, float progress) {
    fill(Color.WHITE, 255);
    paint.setShader(halo);
    canvas.drawCircle(180f, 160f, 168f, paint);
    paint.setShader(null);

    stroke(CYAN, 22, 1f);
    canvas.drawCircle(180f, 160f, 113f, paint);
    canvas.drawCircle(180f, 160f, 128f, paint);
    // Circuits start at 55% strength and reach full strength, the mirrored side slightly later.
    drawCircuit(canvas, false, 0.55f + 0.45f * easeOut(window(progress, 0f, 0.25f)));
    drawCircuit(canvas, true, 0.55f + 0.45f * easeOut(window(progress, 0.12f, 0.40f)));

    bounds.set(52f, 32f, 308f, 288f);
    stroke(CYAN, 120, 1.6f);
    // Over the scene, the outer arc pair turns 74 degrees clockwise and the inner pair turns 58
    // degrees the other way.
    canvas.drawArc(bounds, -118f + (progress * 74f), 64f, false, paint);
    canvas.drawArc(bounds, 62f + (progress * 74f), 64f, false, paint);
    bounds.set(67f, 47f, 293f, 273f);
    stroke(Color.rgb(158, 246, 255), 155, 1.1f);
    canvas.drawArc(bounds, -18f - (progress * 58f), 34f, false, paint);
    canvas.drawArc(bounds, 162f - (progress * 58f), 34f, false, paint);

    // Four dots spaced 90 degrees apart on the radius-128 ring, rotating 78 degrees over the
    // scene.
    for (int i = 0; i < 4; i += 1) {
      final double angle = Math.toRadians(-135f + (i * 90f) + progress * 78f);
      final float x = 180f + ((float) Math.cos(angle) * 128f);
      final float y = 160f + ((float) Math.sin(angle) * 128f);
      fill(CYAN, 24);
      canvas.drawCircle(x, y, 7f, paint);
      fill(Color.rgb(155, 245, 255), 225);
      canvas.drawCircle(x, y, 2.5f, paint);
    }

    drawGhost(canvas, 1.35f, 160f);
    drawTechnologyTitle(canvas, textScale);
    stroke(CYAN, 32, 2f);
    canvas.drawLine(139f, 427f, 221f, 427f, paint);
    stroke(CYAN, 210, 2f);
    // The bar grows over the 82-unit track from x=139 to x=221. Example: progress 0.25 gives
    // smooth 0.156, about 13 units.
    canvas.drawLine(139f, 427f, 139f + (smooth(progress) * 82f), 427f, paint);
  }

  private void drawCircuit(Canvas canvas, boolean mirrored, float alpha) {
    final int save = canvas.save();
    // Mirrors about x=180, the design centre, so both sides share one set of coordinates.
    if (mirrored) {
      canvas.translate(360f, 0f);
      canvas.scale(-1f, 1f);
    }
    stroke(CYAN, Math.round(66f * alpha), 1.1f);
    canvas.drawLine(17f, 108f, 37f, 108f, paint);
    canvas.drawLine(37f, 108f, 53f, 124f, paint);
    canvas.drawLine(53f, 124f, 60f, 124f, paint);
    canvas.drawLine(13f, 176f, 44f, 176f, paint);
    canvas.drawLine(44f, 176f, 54f, 166f, paint);
    canvas.drawLine(21f, 236f, 42f, 236f, paint);
    canvas.drawLine(42f, 236f, 65f, 213f, paint);
    fill(CYAN, Math.round(160f * alpha));
    canvas.drawCircle(17f, 108f, 2.1f, paint);
    canvas.drawCircle(13f, 176f, 2.1f, paint);
    canvas.drawCircle(21f, 236f, 2.1f, paint);
    canvas.restoreToCount(save);
  }

  private void drawTechnologyTitle(Canvas canvas, float textScale) {
    // Cap text growth and shrink lines that would exceed the available width.
    final float titleScale = Math.min(textScale, 1.35f);
    paint.setTypeface(titleFace);
    paint.setTextSize(30f * titleScale);
    final float maxWidth = 316f;
    final float natural = paint.measureText("Ghost Chat");
    if (natural > maxWidth) {
      paint.setTextSize(paint.getTextSize() * maxWidth / natural);
    }
    // Measured again because the size may have just shrunk.
    final float titleWidth = paint.measureText("Ghost Chat");
    float x = 180f - (titleWidth * 0.5f);
    fill(Color.rgb(232, 245, 250), 255);
    canvas.drawText("Ghost ", x, 333f, paint);
    // The two-colour title is drawn as two runs. The second starts after the measured width of the
    // first, including its space.
    x += paint.measureText("Ghost ");
    fill(CYAN, 255);
    canvas.drawText("Chat", x, 333f, paint);
    paint.setTypeface(detailFace);
    paint.setTextSize(18f * titleScale);
    if (paint.measureText("Sua conversa. Seu tempo.") > 306f) {
      paint.setTextSize(paint.getTextSize() * 306f / paint.measureText("Sua conversa. Seu tempo."));
    }
    fill(Color.rgb(211, 239, 247), 255);
    canvas.drawText("Sua conversa. Seu tempo.", 180f - paint.measureText("Sua conversa. Seu tempo.") * 0.5f, 369f, paint);
    paint.setTextSize(13f * titleScale);
    if (paint.measureText("Abrindo o aplicativo…") > 306f) {
      paint.setTextSize(paint.getTextSize() * 306f / paint.measureText("Abrindo o aplicativo…"));
    }
    fill(Color.rgb(174, 202, 215), 255);
    canvas.drawText("Abrindo o aplicativo…", 180f - paint.measureText("Abrindo o aplicativo…") * 0.5f, 400f, paint);
  }

  private void drawAmbient(Canvas canvas) {
    fill(CYAN, 36);
    canvas.drawCircle(64f, 59f, 1.4f, paint);
    canvas.drawCircle(304f, 92f, 1.2f, paint);
    canvas.drawCircle(84f, 231f, 1f, paint);
    canvas.drawCircle(277f, 240f, 1.4f, paint);
    stroke(CYAN, 28, 1f);
    canvas.drawLine(305f, 51f, 305f, 59f, paint);
    canvas.drawLine(301f, 55f, 309f, 55f, paint);
    canvas.drawLine(52f, 199f, 52f, 205f, paint);
    canvas.drawLine(49f, 202f, 55f, 202f, paint);
  }

  private void drawBubble(Canvas canvas, float left, float top, float alpha, boolean right) {
    // A zero reveal draws nothing, so hidden bubbles cost nothing.
    if (alpha <= 0f) {
      return;
    }
    final float width = 136f;
    final float height = 68f;
    final float radius = 14f;
    // The path is reused per call. Shape: 136x68 with radius-14 corners, plus an 8-unit tail on
    // the right edge for the left bubble and on the left edge for the right bubble.
    bubble.reset();
    bubble.moveTo(left + radius, top);
    bubble.lineTo(left + width - radius, top);
    bubble.quadTo(left + width, top, left + width, top + radius);
    if (!right) {
      bubble.lineTo(left + width, top + height - 27f);
      bubble.lineTo(left + width + 8f, top + height - 15f);
      bubble.lineTo(left + width, top + height - 15f);
    }
    bubble.lineTo(left + width, top + height - radius);
    bubble.quadTo(left + width, top + height, left + width - radius, top + height);
    bubble.lineTo(left + radius, top + height);
    bubble.quadTo(left, top + height, left, top + height - radius);
    if (right) {
      bubble.lineTo(left, top + height - 15f);
      bubble.lineTo(left - 8f, top + height - 15f);
      bubble.lineTo(left, top + height - 27f);
    }
    bubble.lineTo(left, top + radius);
    bubble.quadTo(left, top, left + radius, top);
    bubble.close();
    fill(Color.rgb(10, 28, 38), Math.round(245f * alpha));
    canvas.drawPath(bubble, paint);
    stroke(CYAN, Math.round(96f * alpha), 1f);
    canvas.drawPath(bubble, paint);
    drawLock(canvas, left + 13f, top + 13f, alpha);
    fill(CYAN, Math.round(175f * alpha));
    paint.setTypeface(cipherFace);
    paint.setTextSize(11.5f);
    // Fixed labels drawn in the monospace face, a different one per side.
    canvas.drawText(right ? "B4 0E 7A" : "C7 9A 2F", left + 32f, top + 23f, paint);
    // Two rows of short bars, the second row fainter.
    stroke(CYAN, Math.round(105f * alpha), 2.2f);
    canvas.drawLine(left + 14f, top + 37f, left + 38f, top + 37f, paint);
    canvas.drawLine(left + 44f, top + 37f, left + 58f, top + 37f, paint);
    canvas.drawLine(left + 64f, top + 37f, left + 89f, top + 37f, paint);
    stroke(CYAN, Math.round(58f * alpha), 2.2f);
    canvas.drawLine(left + 14f, top + 46f, left + 30f, top + 46f, paint);
    canvas.drawLine(left + 36f, top + 46f, left + 61f, top + 46f, paint);
    canvas.drawLine(left + 67f, top + 46f, left + 80f, top + 46f, paint);
  }

  /**
   * Shackle is the top half of an 8x10 oval, over a rounded 12x10 body with a keyhole dot and
   * stem.
   */
  private void drawLock(Canvas canvas, float left, float top, float alpha) {
    stroke(CYAN, Math.round(220f * alpha), 1.6f);
    bounds.set(left + 2f, top, left + 10f, top + 10f);
    canvas.drawArc(bounds, 180f, 180f, false, paint);
    bounds.set(left, top + 5f, left + 12f, top + 15f);
    canvas.drawRoundRect(bounds, 2f, 2f, paint);
    fill(CYAN, Math.round(210f * alpha));
    canvas.drawCircle(left + 6f, top + 9.2f, 1.1f, paint);
    stroke(CYAN, Math.round(210f * alpha), 1.2f);
    canvas.drawLine(left + 6f, top + 9.5f, left + 6f, top + 11.5f, paint);
  }

  private void drawPacket(Canvas canvas, float progress, boolean returning) {
    // Draws only while progress is strictly between 0 and 1.
    if (progress <= 0f || progress >= 1f) {
      return;
    }
    // Fades in over the first and out over the last eighth of the trip. Example: progress 0.05
    // gives 0.4.
    final float fade = Math.min(1f, Math.min(progress * 8f, (1f - progress) * 8f));
    for (int tail = 2; tail >= 0; tail -= 1) {
      // The two trailing dots lag 0.045 and 0.09 behind the head, clamped at the curve start.
      final float t = clamp(progress - (tail * 0.045f));
      final float x = returning
          ? cubic(206f, 178f, 184f, 154f, t)
          : cubic(154f, 184f, 178f, 206f, t);
      final float y = returning
          ? cubic(444f, 472f, 422f, 394f, t)
          : cubic(394f, 394f, 444f, 444f, t);
      // Alphas before fade: 235 for the head, then 60 and 40 for the tail dots.
      fill(CYAN, Math.round((tail == 0 ? 235f : 80f - (tail * 20f)) * fade));
      canvas.drawCircle(x, y, tail == 0 ? 2.8f : 1.8f, paint);
      if (tail == 0) {
        fill(CYAN, Math.round(22f * fade));
        canvas.drawCircle(x, y, 7f, paint);
      }
    }
  }

  /**
   * Same sizing rules as drawTechnologyTitle, but drawn higher, with two different detail lines
   * and a caller-supplied alpha.
   */
  private void drawTitle(Canvas canvas, float textScale, float alpha) {
    // Cap text growth and shrink lines that would exceed the available width.
    final float titleScale = Math.min(textScale, 1.35f);
    paint.setTypeface(titleFace);
    paint.setTextSize(30f * titleScale);
    final float maxWidth = 316f;
    final float natural = paint.measureText("Ghost Chat");
    if (natural > maxWidth) {
      paint.setTextSize(paint.getTextSize() * maxWidth / natural);
    }
    final float titleWidth = paint.measureText("Ghost Chat");
    float x = 180f - (titleWidth * 0.5f);
    fill(Color.rgb(232, 245, 250), Math.round(255f * alpha));
    canvas.drawText("Ghost ", x, 282f, paint);
    x += paint.measureText("Ghost ");
    fill(CYAN, Math.round(255f * alpha));
    canvas.drawText("Chat", x, 282f, paint);

    paint.setTypeface(detailFace);
    paint.setTextSize(18f * titleScale);
    final String line1 = "Sua conversa passa.";
    // Detail lines may use at most 306 units, 10 less than the title.
    if (paint.measureText(line1) > maxWidth - 10f) {
      paint.setTextSize(paint.getTextSize() * (maxWidth - 10f) / paint.measureText(line1));
    }
    fill(Color.rgb(211, 239, 247), Math.round(255f * alpha));
    canvas.drawText(line1, 180f - paint.measureText(line1) * 0.5f, 314f, paint);

    paint.setTextSize(14.5f * titleScale);
    final String line2 = "O servidor não guarda as mensagens.";
    if (paint.measureText(line2) > maxWidth - 10f) {
      paint.setTextSize(paint.getTextSize() * (maxWidth - 10f) / paint.measureText(line2));
    }
    fill(Color.rgb(174, 202, 215), Math.round(255f * alpha));
    canvas.drawText(line2, 180f - paint.measureText(line2) * 0.5f, 342f, paint);
  }

  private void fill(int color, int alpha) {
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(color);
    // Out-of-range alphas, such as products of large weights, are clamped to 0..255.
    paint.setAlpha(Math.max(0, Math.min(255, alpha)));
    paint.setShader(null);
    paint.setPathEffect(null);
  }

  /**
   * Goes through fill, so it also clears any shader and path effect. Callers set those afterwards.
   */
  private void stroke(int color, int alpha, float width) {
    fill(color, alpha);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(width);
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setStrokeJoin(Paint.Join.ROUND);
  }

  private static float clamp(float value) {
    return Math.max(0f, Math.min(1f, value));
  }

  /**
   * Maps start..end onto 0..1 and clamps. Example: window(3675, 3350, 4000) = 0.5.
   */
  private static float window(float value, float start, float end) {
    return clamp((value - start) / (end - start));
  }

  @Override
  protected void onDetachedFromWindow() {
    // Cancels timers and drops the callback, so nothing runs after the view leaves the window.
    stop();
    super.onDetachedFromWindow();
  }

  /**
   * One axis of a cubic Bezier at t, with a and d as endpoints and b and c as control points.
   */
  private static float cubic(float a, float b, float c, float d, float t) {
    final float inverse = 1f - t;
    return (inverse * inverse * inverse * a)
        + (3f * inverse * inverse * t * b)
        + (3f * inverse * t * t * c)
        + (t * t * t * d);
  }

  /**
   * Cubic ease-out. Example: 0.5 gives 0.875.
   */
  private static float easeOut(float t) {
    final float inverse = 1f - t;
    return 1f - (inverse * inverse * inverse);
  }

  /**
   * Smoothstep. Example: 0.25 gives 0.156, and 0.5 gives 0.5.
   */
  private static float smooth(float t) {
    return t * t * (3f - (2f * t));
  }
}
