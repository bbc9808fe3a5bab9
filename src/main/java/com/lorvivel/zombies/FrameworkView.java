package com.lorvivel.zombies;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game view. Native code draws on the surface it is handed, so the renderer only gives the view
 * its render thread, on which FrameworkActivity queues the native calls.
 */
public class FrameworkView extends GLSurfaceView {

	public FrameworkView(Context context) {
		super(context);
		setRenderer(new Renderer() {
			@Override
			public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			}
			@Override
			public void onSurfaceChanged(GL10 gl, int width, int height) {
			}
			@Override
			public void onDrawFrame(GL10 gl) {
			}
		});
	}

	@Override
	public void surfaceCreated(final SurfaceHolder holder) {
		super.surfaceCreated(holder);
		queueEvent(new Runnable() {
			@Override
			public void run() {
				FrameworkActivity.SetSurface(holder.getSurface());
				FrameworkActivity.frameworkInit = true;
			}
		});
	}
}
