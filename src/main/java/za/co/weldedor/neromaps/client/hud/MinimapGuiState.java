package za.co.weldedor.neromaps.client.hud;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fc;

/** Textured quads for one minimap layer, submitted as a GUI element state.
 *  Each layer owns one instance; its quad and colour arrays are borrowed by
 *  reference rather than copied. */
public final class MinimapGuiState implements GuiElementRenderState {
	/**
	 * The pose is copied into this instance's own matrix, so later changes to the caller's pose do
	 * not affect quads already submitted.
	 */
	private final Matrix3x2f pose = new Matrix3x2f();
	private @Nullable TextureSetup textureSetup;
	private ScreenRectangle bounds = new ScreenRectangle(0, 0, 1, 1);

	/** Borrowed snapshot arrays and the live count they hold. */
	private float[] xy = new float[0], uv = new float[0];
	/**
	 * When null, every quad uses the shared colour. When set, it must hold at least one entry per
	 * quad.
	 */
	private int @Nullable [] colours;
	private int colour = -1, quads;

	public void texture(final TextureSetup setup) {
		this.textureSetup = setup;
	}

	public boolean hasTexture() {
		return textureSetup != null;
	}

	/** Borrows the batch's arrays for this frame and records their bounds; the
	 *  bounds rectangle is only replaced when it changed. */
	public void set(final Matrix3x2fc guiPose, final float[] xy, final float[] uv, final int @Nullable [] colours, final int colour, final int quads, final int x0, final int y0, final int x1, final int y1) {
		pose.set(guiPose);
		this.xy = xy;
		this.uv = uv;
		this.colours = colours;
		this.colour = colour;
		this.quads = quads;
		// The existing rectangle is reused when left, top, width and height are unchanged, which
		// avoids an allocation each frame. A new rectangle is at least 1 by 1.
		bounds = this.bounds.left() == x0 && this.bounds.top() == y0
				&& this.bounds.width() == x1 - x0 && this.bounds.height() == y1 - y0
				? this.bounds
				: new ScreenRectangle(x0, y0, Math.max(1, x1 - x0), Math.max(1, y1 - y0));
	}

	/** Number of quads captured this frame. */
	public int quads() {
		return quads;
	}

	/** Emits every captured quad through the GUI pose, with one colour per quad
	 *  (or the shared colour when no per-quad colours were given). */
	public void buildVertices(final VertexConsumer vc) {
		// Both arrays must hold at least quads * 8 floats. The arrays are read at emit time, so
		// the owning batch must not rewrite them before then.
		final float[] p = xy, t = uv;
		final int[] c = colours;
		for (int q = 0; q < quads; q++) {
			final int argb = c == null ? colour : c[q];
			// Each quad is four (x, y) pairs, or 8 floats. Quad 3 starts at index 24.
			int o = q * 8;
			for (int k = 0; k < 8; k += 2) {
				vc.addVertexWith2DPose(pose, p[o + k], p[o + k + 1]).setUv(t[o + k], t[o + k + 1]).setColor(argb);
			}
		}
	}

	@Override
	public RenderPipeline pipeline() {
		return RenderPipelines.GUI_TEXTURED;
	}

	@Override
	public TextureSetup textureSetup() {
		final TextureSetup setup = textureSetup;
		// Before texture() is called, this falls back to no texture rather than returning null.
		return setup != null ? setup : TextureSetup.noTexture();
	}

	@Override
	public @Nullable ScreenRectangle scissorArea() {
		// Null means no scissor, so quads are not clipped.
		return null;
	}

	/** The captured quad bounds, padded a little. */
	@Override
	public ScreenRectangle bounds() {
		return bounds;
	}

}
