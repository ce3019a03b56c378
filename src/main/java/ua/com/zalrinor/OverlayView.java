/*
 * Draws the scanning overlay above a camera preview: a centered frame whose width is 80% of the
 * view and whose height is 80% of that width, with the outside darkened, a rounded border, a
 * blinking red line across the middle, and two lines of pulsing text near the bottom. onDraw()
 * recomputes frameRect on every pass and requests the next frame, which drives the text fade and
 * scale. The animator runnable, posted while the view is attached, flips the laser every 125 ms.
 * getFramingRect() converts frameRect into PreviewView coordinates and reflects the last draw, so
 * before the first draw it is an empty rectangle at the origin.
 */
package ua.com.zalrinor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;

import androidx.camera.view.PreviewView;

//- Это часть экрана для отображения "рамки" камеры (а точнее области сканирования)
//- Здесь же есть функция Vibrator - вибрация, при распознавании контакта
//- Функция getFramingRect(PreviewView previewView) возвращает границы "рамки"
//  нужно для распознавания QR

public class OverlayView extends View {
    private Paint borderPaint;
    private Paint backgroundPaint;
    private final RectF frameRect = new RectF();

    private Paint laserPaint;
    private boolean showLaser = false;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private String scanText;
    private String scanTextBottom;
    private Paint textPaint;
    private int textAlpha = 255;      // прозрачность
    private boolean textFadingOut = true; // направление анимации
    private float textScale = 1f;     // масштаб текста
    private boolean scaleGrowing = true;

    public OverlayView(Context context) {
        super(context);
        init();
        setWillNotDraw(false);

        borderPaint = new Paint();
        borderPaint.setColor(getResources().getColor(R.color.baige2));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(4f);
        borderPaint.setAntiAlias(true);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.parseColor("#00000000"));
        backgroundPaint.setStyle(Paint.Style.FILL);

        laserPaint = new Paint();
        laserPaint.setColor(Color.RED); //----------------- мигающая красная полоска
        laserPaint.setStrokeWidth(4f);
        laserPaint.setStyle(Paint.Style.FILL);
    }

    private void init(){
        textPaint = new Paint();
        textPaint.setColor(Color.WHITE); //----------------- блеклая надпись внизу
        textPaint.setTextSize(64f);
        textPaint.setTextAlign(Paint.Align.CENTER);

            scanText = getContext().getString(R.string.scan_contact);
        scanTextBottom = getContext().getString(R.string.of_contact);

        // This schedules the first frame; after that, onDraw() keeps requesting frames itself.
        postInvalidateOnAnimation(); // запускаем перерисовку с учётом анимации
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        handler.post(animator);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removing the runnable on detach stops its self-reposting loop on the main looper.
        handler.removeCallbacks(animator);
    }

    private final Runnable animator = new Runnable() {
        @Override
        public void run() {
            showLaser = !showLaser;
            invalidate();
            // A toggle every 125 ms shows the line for 125 ms out of every 250 ms, which is four
            // blinks per second.
            handler.postDelayed(this, 125);
        }
    };

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();
        // Example on a 1080 by 1920 view: frameWidth 864, frameHeight 691 after truncation, left
        // 108 and top 614, so the frame spans 108,614 to 972,1305.
        int frameWidth = (int) (width * 0.8);
        int frameHeight = (int) (frameWidth * 0.8);
        int left = (width - frameWidth) / 2;
        int top = (height - frameHeight) / 2;

        frameRect.set(left, top, left + frameWidth, top + frameHeight);

        // Полупрозрачный чёрный фон с вырезом
        canvas.save();
        canvas.drawRect(0, 0, width, height, backgroundPaint);
        // The clip removes the frame from the drawable area, so drawColor darkens only the
        // outside; save() and restore() keep the clip from affecting the border, laser and text.
        canvas.clipRect(frameRect, Region.Op.DIFFERENCE);
        canvas.drawColor(Color.parseColor("#88000000"));
        canvas.restore();

        // Скруглённая рамка
        float radius = 10f;
        canvas.drawRoundRect(frameRect, radius, radius, borderPaint);

        // Лазер
        if (showLaser) {
            float centerY = frameRect.centerY();
            float offset = 20f;
            canvas.drawLine(frameRect.left + offset, centerY, frameRect.right - offset, centerY, laserPaint);
        }

// Отображение текста
        textPaint.setAlpha(textAlpha);
        // This size replaces the 64 set in init() on every draw, so text ranges from about 40.8 to
        // 55.2 px as the scale moves between 0.85 and 1.15.
        textPaint.setTextSize(48f * textScale); // масштабируем размер текста
        canvas.drawText(scanText, getWidth() / 2f, getHeight() - 160, textPaint);
        canvas.drawText(scanTextBottom, getWidth() / 2f, getHeight() - 100, textPaint);

// Анимация прозрачности (моргание)
        if (textFadingOut) {
            // Alpha moves by 15 per frame, so a fade from 255 to the floor of 80 takes 12 frames
            // (the 12th step reaches 75 and is clamped), and the rise back takes 12 more.
            textAlpha -= 15;
            if (textAlpha <= 80) {
                textAlpha = 80;
                textFadingOut = false;
            }
        } else {
            textAlpha += 15;
            if (textAlpha >= 255) {
                textAlpha = 255;
                textFadingOut = true;
            }
        }

// Анимация масштаба (увеличение/уменьшение)
        if (scaleGrowing) {
            // Scale changes by 0.01 per frame: about 15 frames from 1 to 1.15, then 30 down to
            // 0.85 and 30 back up, so both animations run at the display's frame rate.
            textScale += 0.01f;
            if (textScale >= 1.15f) {
                textScale = 1.15f;
                scaleGrowing = false;
            }
        } else {
            textScale -= 0.01f;
            if (textScale <= 0.85f) {
                textScale = 0.85f;
                scaleGrowing = true;
            }
        }

// Перерисовываем следующий кадр
        postInvalidateOnAnimation();
    }

    public RectF getFrameRect() {
        return frameRect;
    }

    private void vibrateOnScan() {
        Vibrator v = getContext().getSystemService(Vibrator.class);
        if (v != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // VibrationEffect exists from API 26; older devices use the millisecond overload,
                // and both vibrate for 100 ms.
                v.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                v.vibrate(100);
            }
        }
    }

    public Rect getFramingRect(PreviewView previewView) {
        if (frameRect == null) return null;

        // Получаем позицию PreviewView относительно окна
        int[] location = new int[2];
        previewView.getLocationOnScreen(location);
        int previewLeft = location[0];
        int previewTop = location[1];

        // Получаем позицию OverlayView относительно окна
        int[] overlayLoc = new int[2];
        // Both positions are screen coordinates, so their difference is the overlay's offset from
        // the preview; with the overlay at y 200 and the preview at y 150, a frame top of 614
        // becomes 664. Edges are truncated to whole pixels.
        this.getLocationOnScreen(overlayLoc);
        int overlayLeft = overlayLoc[0];
        int overlayTop = overlayLoc[1];

        // Смещение OverlayView относительно PreviewView
        int dx = overlayLeft - previewLeft;
        // The offset is this view's position minus the preview's, and it is added to each edge of
        // the frame.
        int dy = overlayTop - previewTop;

        // Возвращаем координаты рамки в системе координат PreviewView
        return new Rect(
                (int) frameRect.left + dx,
                (int) frameRect.top + dy,
                (int) frameRect.right + dx,
                (int) frameRect.bottom + dy
        );
    }
}
