package com.bribetor.commonutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.location.Location;

import java.util.Date;

/**
 * Draws the compass with an arrow pointing towards the selected location
 */
public class BearingRenderer {
    // Compass image
    private Bitmap compassImage;

    // Various properties of the compass image
    private Paint paint;
    private Context context;
    private int textSize;
    private int imageSize;
    private final Paint whitePaint = new Paint();
    /**
     * Set last in init so a true value means every field above has been assigned.
     */
    private volatile boolean initialised = false;
    /**
     * -1 means no distance has been drawn yet.
     */
    private float prevDistanceToLocation = -1;

    public BearingRenderer() {

    }//ctor

    /**
     * Must be called before renderBearing. The paint passed in is kept and changed here, so the
     * caller shares its state.
     */
    public void init(final Context context,
                     final Canvas canvas,
                     Paint paint,
                     final int imageResourceId,
                     int imageSize,
                     final int textSize) {
        this.context = context;
        this.paint = paint;
        this.imageSize = imageSize;
        this.textSize = textSize;

        // The image is scaled to a square of imageSize by imageSize.
        this.compassImage = loadImage(imageResourceId, imageSize, imageSize);
        canvas.drawColor(Color.BLACK);

        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        whitePaint.setColor(Color.WHITE);
        whitePaint.setAntiAlias(true);

        initialised = true;

    }//init

    public boolean isInitialised() {
        return(initialised);
    }//isInitialised


    private Bitmap loadImage(int resourceId, int width, int height) {
        return(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), resourceId), width, height, false));
    }//loadImage

    /**
     * Both locations must be non-null. The canvas is left translated and rotated when this
     * returns.
     */
    public void renderBearing(Canvas canvas,
                              final float bearing,
                              final float gpsAccuracy,
                              final Location presentLocation,
                              final Location selectedLocation,
                              final String locationName,
                              int compassAccuracy,
                              /** Whether bearing is on wear app type display - less information **/
                              boolean onWearApp) {

        paint.setTextSize(textSize);
        // The first baseline is at textSize so that line is not cut off at the top. Each line then
        // moves down by textSize.
        int messagePosY = textSize;
        // UI shown on the mobile app which is not shown on the wear app
        if (!onWearApp) {
            // Display title and distance to selected location
            canvas.drawText(locationName + " (" + MiscUtils.formatMetres(presentLocation.distanceTo(selectedLocation), false) + ")", 10, messagePosY, paint);
            messagePosY += textSize;

            // Display present location as lat and long
            canvas.drawText("Last location: " + MiscUtils.displayLatLong(presentLocation.getLatitude(), presentLocation.getLongitude()), 10, messagePosY, paint);
            messagePosY += textSize;

            // Display GPS accuracy
            canvas.drawText("Accuracy: " + gpsAccuracy + "m", 10, messagePosY, paint);
            messagePosY += textSize;

            // Display latest location as time
            canvas.drawText("Time: " + MiscUtils.dfTime.format(new Date(presentLocation.getTime())), 10, messagePosY, paint);
            messagePosY += textSize;
        }//if

        // Displays distance to location
        final int fontHeight = textSize * 2;
        whitePaint.setTextSize(fontHeight);
        whitePaint.setTextAlign(Paint.Align.LEFT);
        // The baseline sits one font height above the bottom edge.
        final int distanceTextY = canvas.getHeight() - (fontHeight);
        float distanceToLocation = presentLocation.distanceTo(selectedLocation);

        String text = MapRenderer.formatDistanceToLocation(distanceToLocation, prevDistanceToLocation, false);
        Rect rect = new Rect();
        canvas.getClipBounds(rect);
        // This overwrites the clip bounds just read into rect. Only the width is used: a 400 px
        // canvas and 100 px of text give x = 150.
        whitePaint.getTextBounds(text, 0, text.length(), rect);
        int textPositionX = (canvas.getWidth() / 2) - (rect.width() / 2);
        canvas.drawText(text, textPositionX, distanceTextY, whitePaint);

        // Now draw the arrow pointing towards the destination
        // The arrow is pointed to by rotating the canvas
        final float targetBearing = presentLocation.bearingTo(selectedLocation);
        canvas.translate(canvas.getWidth() / 2, canvas.getHeight() / 2);
        // Target bearing minus heading. With the target at 90 and the heading at 30, the arrow
        // turns 60 degrees clockwise.
        canvas.rotate(targetBearing - bearing);

        // Draw the arrow for the final distance and direction
        int halfImageSize = imageSize / 2;
        // Shaft 10 px wide through the centre. The head is 30 lines, each 2 px wider than the
        // last, with its tip 10 px above the shaft top.
        canvas.drawRect(-5, -halfImageSize, 5, imageSize - halfImageSize, paint);
        for (int i = 0; i < 30; i++) {
            canvas.drawLine(0 - i, -halfImageSize + i - 10, 0 + i, -halfImageSize + i - 10, paint);
        }//for

        // Rotate backwards to be able to draw the compass outside of the canvas rotation
        canvas.rotate(-targetBearing);
        canvas.drawBitmap(compassImage, -(imageSize / 2), -(imageSize / 2), paint);

        prevDistanceToLocation = distanceToLocation;
    }//render

    /**
     * Any value not listed gives "Unknown".
     */
    private String showAccuracy(final int accuracyVal) {
        String ret = "Unknown";

        switch (accuracyVal) {
            case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
                ret = "High";
                break;
            case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
                ret = "Low";
                break;
            case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
                ret = "Medium";
                break;
            case SensorManager.SENSOR_STATUS_UNRELIABLE:
                ret = "Unreliable";
                break;
        }//switch

        return(ret);
    }//showAccuracy
}//BearingRenderer
