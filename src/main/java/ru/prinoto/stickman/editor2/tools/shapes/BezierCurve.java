package ru.prinoto.stickman.editor2.tools.shapes;

import android.graphics.Path;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

/**
 * A closed smooth outline through its points, in the order they were laid.
 */
public class BezierCurve {

	public List<PointF> mPoints = new ArrayList<PointF>();
	private BoundingBox mBb = new BoundingBox(this);

	public BoundingBox getBb() {
		return mBb;
	}

	/**
	 * One cubic from each point to the next, its control points taken from the neighbours
	 * (Catmull-Rom), so the outline passes through every point.
	 */
	public Path getPath() {
		Path path = new Path();
		int n = mPoints.size();
		if (n == 0) {
			return path;
		}
		path.moveTo(mPoints.get(0).x, mPoints.get(0).y);
		for (int i = 0; i < n; i++) {
			PointF p0 = mPoints.get((i + n - 1) % n);
			PointF p1 = mPoints.get(i);
			PointF p2 = mPoints.get((i + 1) % n);
			PointF p3 = mPoints.get((i + 2) % n);
			path.cubicTo(p1.x + (p2.x - p0.x) / 6, p1.y + (p2.y - p0.y) / 6,
					p2.x - (p3.x - p1.x) / 6, p2.y - (p3.y - p1.y) / 6, p2.x, p2.y);
		}
		path.close();
		return path;
	}
}
