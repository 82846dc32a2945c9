package com.selrenia.CarDh;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/** Runs the native game's renderer on an OpenGL ES 2 surface and passes touches on to it. */
public class GL2JNIView extends GLSurfaceView {

	// Progress restored by FullscreenActivity.ReadFile before the surface exists.
	public String m_SaveFileInfo;
	private AssetManager m_assetManager;

	public GL2JNIView(Context context) {
		super(context);
	}

	public void init(AssetManager assetManager, boolean translucent, int depth, int stencil) {
		m_assetManager = assetManager;
		if (translucent) {
			getHolder().setFormat(PixelFormat.TRANSLUCENT);
			setEGLConfigChooser(8, 8, 8, 8, depth, stencil);
		} else {
			setEGLConfigChooser(5, 6, 5, 0, depth, stencil);
		}
		setEGLContextClientVersion(2);
		setRenderer(new Renderer() {
			public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			}

			public void onSurfaceChanged(GL10 gl, int width, int height) {
				GL2JNILib.Init(width, height, m_assetManager, m_SaveFileInfo);
			}

			public void onDrawFrame(GL10 gl) {
				GL2JNILib.Step();
			}
		});
	}

	public void ProcessEvent(final int x, final int y, final int type) {
		// Handed to the GL thread, where the native game runs.
		queueEvent(new Runnable() {
			public void run() {
				GL2JNILib.ProcessEvent(x, y, type);
			}
		});
	}
}
