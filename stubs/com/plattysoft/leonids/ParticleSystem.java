/*
 * Stand-in for the particle library's ParticleSystem (com.plattysoft.leonids), which no registry
 * serves: a small working replacement with the members this project calls. Particles are the
 * given drawable, drawn by a view that emitWithGravity() lays over the parent view and moved frame
 * by frame on the main thread: they move, turn and are drawn scaled until their time to live ends.
 */
package com.plattysoft.leonids;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class ParticleSystem {
    private static final long FRAME_TIME = 16;

    private final ViewGroup parentView;
    private final Drawable drawable;
    private final int maxParticles;
    private final long timeToLive;
    private final Random random = new Random();

    // Speeds in pixels per millisecond, accelerations in pixels per millisecond squared, angles in
    // degrees clockwise from the x axis (90 is down the screen).
    private float rotationSpeed;
    private float minScale = 1f;
    private float maxScale = 1f;
    private float accelerationX;
    private float accelerationY;
    private boolean speedByModule;
    private float minSpeedX, maxSpeedX, minSpeedY, maxSpeedY;
    private float minSpeed, maxSpeed;
    private int minAngle, maxAngle;

    private final List<Particle> particles = new ArrayList<Particle>();
    private ParticleField field;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long startTime;
    private int emitterLeft, emitterTop, emitterWidth, emitterHeight;
    private float interval;
    private boolean emitting;
    // Particles due since the start, counting those skipped while maxParticles were alive.
    private int emitted;

    public ParticleSystem(Activity activity, int maxParticles, int drawableResId, long timeToLive, int parentViewId) {
        parentView = (ViewGroup) activity.findViewById(parentViewId);
        drawable = activity.getResources().getDrawable(drawableResId);
        this.maxParticles = maxParticles;
        this.timeToLive = timeToLive;
    }

    /** Degrees per second. */
    public ParticleSystem setRotationSpeed(float rotationSpeed) {
        this.rotationSpeed = rotationSpeed;
        return this;
    }

    public ParticleSystem setScaleRange(float minScale, float maxScale) {
        this.minScale = minScale;
        this.maxScale = maxScale;
        return this;
    }

    public ParticleSystem setAcceleration(float acceleration, int angle) {
        accelerationX = (float) (acceleration * Math.cos(Math.toRadians(angle)));
        accelerationY = (float) (acceleration * Math.sin(Math.toRadians(angle)));
        return this;
    }

    public ParticleSystem setSpeedByComponentsRange(float speedMinX, float speedMaxX, float speedMinY, float speedMaxY) {
        speedByModule = false;
        minSpeedX = speedMinX;
        maxSpeedX = speedMaxX;
        minSpeedY = speedMinY;
        maxSpeedY = speedMaxY;
        return this;
    }

    public ParticleSystem setSpeedModuleAndAngleRange(float speedMin, float speedMax, int minAngle, int maxAngle) {
        speedByModule = true;
        minSpeed = speedMin;
        maxSpeed = speedMax;
        this.minAngle = minAngle;
        this.maxAngle = maxAngle;
        return this;
    }

    /**
     * Emits particlesPerSecond without end, each particle from a random point of the edge of the
     * emitter view that the gravity names (Gravity.BOTTOM: its bottom edge), never more than
     * maxParticles alive at once.
     */
    public void emitWithGravity(View emitter, int gravity, int particlesPerSecond) {
        int[] location = new int[2];
        int[] parentLocation = new int[2];
        emitter.getLocationInWindow(location);
        parentView.getLocationInWindow(parentLocation);
        emitterLeft = location[0] - parentLocation[0];
        emitterTop = location[1] - parentLocation[1];
        emitterWidth = emitter.getWidth();
        emitterHeight = emitter.getHeight();
        // The edge is the emitter's rectangle narrowed to a line.
        int vertical = gravity & Gravity.VERTICAL_GRAVITY_MASK;
        int horizontal = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        if (vertical == Gravity.TOP || vertical == Gravity.BOTTOM) {
            emitterTop += vertical == Gravity.BOTTOM ? emitterHeight : 0;
            emitterHeight = 0;
        } else if (horizontal == Gravity.LEFT || horizontal == Gravity.RIGHT) {
            emitterLeft += horizontal == Gravity.RIGHT ? emitterWidth : 0;
            emitterWidth = 0;
        }

        interval = 1000f / particlesPerSecond;
        emitting = true;
        emitted = 0;

        field = new ParticleField(parentView.getContext());
        parentView.addView(field, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        startTime = SystemClock.uptimeMillis();
        handler.post(frame);
    }

    // Each frame moves the particles; the last one ends with nothing left to emit or alive.
    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            update(SystemClock.uptimeMillis() - startTime);
            if (emitting || !particles.isEmpty())
                handler.postDelayed(this, FRAME_TIME);
            else
                removeField();
        }
    };

    /** No new particles; the live ones go on until their time to live ends. */
    public void stopEmitting() {
        emitting = false;
    }

    /** Stops at once and removes every particle. */
    public void cancel() {
        handler.removeCallbacks(frame);
        removeField();
    }

    private void removeField() {
        particles.clear();
        if (field != null)
            parentView.removeView(field);
        field = null;
    }

    private void update(long time) {
        while (emitting && emitted * interval <= time) {
            if (particles.size() < maxParticles)
                particles.add(newParticle(emitted * interval));
            emitted++;
        }
        Iterator<Particle> iterator = particles.iterator();
        while (iterator.hasNext()) {
            if (!iterator.next().update(time))
                iterator.remove();
        }
        if (field != null)
            field.invalidate();
    }

    private float between(float min, float max) {
        return min + random.nextFloat() * (max - min);
    }

    private Particle newParticle(float startTime) {
        Particle particle = new Particle();
        particle.startTime = startTime;
        particle.startX = emitterLeft + random.nextFloat() * emitterWidth;
        particle.startY = emitterTop + random.nextFloat() * emitterHeight;
        if (speedByModule) {
            float speed = between(minSpeed, maxSpeed);
            double angle = Math.toRadians(between(minAngle, maxAngle));
            particle.speedX = (float) (speed * Math.cos(angle));
            particle.speedY = (float) (speed * Math.sin(angle));
        } else {
            particle.speedX = between(minSpeedX, maxSpeedX);
            particle.speedY = between(minSpeedY, maxSpeedY);
        }
        // Each particle starts at a random angle from 0 to 360 degrees. Leonids starts particles
        // unrotated unless setInitialRotationRange is called.
        particle.startRotation = random.nextFloat() * 360f;
        particle.scale = between(minScale, maxScale);
        particle.update(startTime);
        return particle;
    }

    private class Particle {
        float startTime;
        float startX, startY, speedX, speedY, startRotation, scale;
        float x, y, rotation;

        /** False once the particle's time to live is over. */
        boolean update(float time) {
            float age = time - startTime;
            if (age > timeToLive)
                return false;
            x = startX + speedX * age + accelerationX * age * age / 2f;
            y = startY + speedY * age + accelerationY * age * age / 2f;
            rotation = startRotation + rotationSpeed * age / 1000f;
            return true;
        }
    }

    private class ParticleField extends View {
        ParticleField(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int halfWidth = drawable.getIntrinsicWidth() / 2;
            int halfHeight = drawable.getIntrinsicHeight() / 2;
            drawable.setBounds(-halfWidth, -halfHeight, halfWidth, halfHeight);
            for (Particle particle : particles) {
                canvas.save();
                canvas.translate(particle.x, particle.y);
                canvas.rotate(particle.rotation);
                canvas.scale(particle.scale, particle.scale);
                drawable.draw(canvas);
                canvas.restore();
            }
        }
    }
}
