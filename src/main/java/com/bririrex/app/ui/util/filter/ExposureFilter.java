/*
 * Brightens or darkens an image on the GPU. The fragment shader divides the exposure uniform by 5.
 * At zero or below it scales the colour by a power of two; above zero it applies a two-segment
 * curve to each channel. The Java side keeps the value in a field, looks up the uniform's location
 * in a(), and writes the uniform through setExposure, which b() calls again with the stored value.
 */
package com.bririrex.app.ui.util.filter;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.ac;

/**
 * 曝光
 * 
 */
public class ExposureFilter extends ac {
	
	/**
	 * Last value given; the no-argument constructor starts it at 1.0.
	 */
	private float exposure;
	private int exposureLocation;
	
	public ExposureFilter() {
		this(1.0f);
	}

	public ExposureFilter(float exposure) {
		// Worked through the shader: exposure 2.5 gives normExposure 0.5, so x = 0.5 - 0.3/0.7*0.5
		// ≈ 0.286 and y ≈ 0.714, and a red of 0.2 (below x) becomes 0.2*0.714/0.286 ≈ 0.5.
		// Exposure -5 gives -1, so rgb is multiplied by 2^-2.7 ≈ 0.15. Alpha is always passed
		// through unchanged.
		super("attribute vec4 position;\n"
		+ "attribute vec4 inputTextureCoordinate;\n"
		+ " \n"
		+ "varying vec2 textureCoordinate;\n"
		+ " \n"
		+ "void main()\n"
		+ "{\n"
		+ "    gl_Position = position;\n"
		+ "    textureCoordinate = inputTextureCoordinate.xy;\n"
		+ "}",
				"//0~0.7  0.5~0.2  0.7~1 0.2~0.12\n"
		+ " precision highp float;\n "
		+ "\n varying highp vec2 textureCoordinate;\n"
		+ " \n uniform sampler2D inputImageTexture;\n"
		+ " uniform highp float exposure;\n "
		+ "\n void main()\n" + "{\n"
		+ "    highp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n"
		+ "    //\n"
		+ "    float normExposure = exposure / 5.0;\n"
		+ "    if(normExposure <= 0.0){\n"
		+ "        gl_FragColor = vec4(textureColor.rgb * pow(2.0, normExposure*2.7), textureColor.w);\n"
		+ "    }else{\n"
		+ "        float x;\n"
		+ "        if(normExposure <= 0.7){\n"
		+ "            x = 0.5 + (0.2-0.5)/(0.7)*normExposure;\n"
		+ "        }else{\n"
		+ "            x = 0.2 + (0.12-0.2)/(1.0-0.7)*(normExposure - 0.7);\n"
		+ "        }\n"
		+ "        float y = 1.0 - x;\n"
		+ "        float r = textureColor.r;\n"
		+ "        float g = textureColor.g;\n"
		+ "        float b = textureColor.b;\n"
		+ "        if(r < x){\n"
		+ "            r = r * y / x;\n"
		+ "        }else{\n"
		+ "            r = y + (1.0-y)/(1.0-x)*(r-x);\n"
		+ "        }\n"
		+ "        if(g < x){\n"
		+ "            g = g * y / x;\n"
		+ "        }else{\n"
		+ "            g = y + (1.0-y)/(1.0-x)*(g-x);\n"
		+ "        }\n"
		+ "        if(b < x){\n"
		+ "            b = b * y / x;\n"
		+ "        }else{\n"
		+ "            b = y + (1.0-y)/(1.0-x)*(b-x);\n"
		+ "        }\n"
		+ "        gl_FragColor = vec4(r, g, b, textureColor.w);\n"
		+ "    }\n"
		+ "}\n");
		this.exposure = exposure;
	}

	
	@Override
	public void a() {
		super.a();
		// The uniform location is cached here so setExposure can write the uniform without looking
		// it up again.
		exposureLocation = GLES20.glGetUniformLocation(m(), "exposure");
	}

	/**
	 * @param newExposure
	 *            The new value to use.
	 */
	public void setExposure(final float newExposure) {
		this.exposure = newExposure;
		a(exposureLocation, this.exposure);
	}

	@Override
	public void b() {
		super.b();
		setExposure(exposure);
	}

}
