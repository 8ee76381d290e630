/*
 * Draws a heat map in which each x,y bin is coloured by log10(errors/samples), and saves it as a
 * 600 by 600 SVG. readStream turns one text stream into a series of the shared dataset.
 * setPaintScale fixes how values map to colours. saveAsSVG renders every series read so far
 * through a block renderer with that scale, so setPaintScale has to be called before saveAsSVG.
 */
package cbsw.gui;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.PaintScale;
import org.jfree.chart.renderer.xy.XYBlockRenderer;
import org.jfree.data.xy.DefaultXYZDataset;
import org.jfree.svg.SVGGraphics2D;

/**
 * A 2D histogram of x,y bins whose value is log10(errors/samples).
 */
public class Histogram2D {
	/**
	 * Thrown by readStream at the end of the stream.
	 */
	public static class EOFException extends java.io.EOFException {
	}

	private String title;
	private PaintScale paintScale;
	private DefaultXYZDataset dataset=new DefaultXYZDataset();

	public Histogram2D(String title) {
		this.title=title;
	}

	/*
	 * Colours from blue (lower) to red (upper), the position raised to 1/gamma.
	 */
	public void setPaintScale(double lower,double upper,double gamma) {
		paintScale=new PaintScale() {
			public double getLowerBound() {
				return lower;
			}

			public double getUpperBound() {
				return upper;
			}

			public Paint getPaint(double value) {
				// The position is clamped to 0..1 and mapped to a hue from 0.67 (blue) down to 0
				// (red); with lower -6, upper 0 and gamma 1, the value -3 gives position 0.5 and
				// hue 0.335.
				double position=Math.max(0,Math.min(1,(value-lower)/(upper-lower)));
				return Color.getHSBColor((float)(0.67*(1-Math.pow(position,1/gamma))),1f,1f);
			}
		};
	}

	/*
	 * A title line, then x,y,samples,errors rows.
	 */
	public void readStream(BufferedReader in) throws IOException {
		String name=in.readLine();
		// The first line is consumed either way, but it names the series only when the constructor
		// was given an empty title.
		if (title.isEmpty() && name!=null)
			title=name;
		ArrayList<double[]> bins=new ArrayList<>();
		String line;
		while ((line=in.readLine())!=null) {
			String[] field=line.split(",");
			double samples=Double.parseDouble(field[2]);
			// A bin with no errors gives -Infinity, which the paint scale clamps to position 0,
			// that is blue.
			bins.add(new double[]{Double.parseDouble(field[0]),Double.parseDouble(field[1]),Math.log10(Double.parseDouble(field[3])/samples)});
		}
		// Transposes the rows into the separate x, y and z arrays that DefaultXYZDataset expects.
		double[][] series=new double[3][bins.size()];
		for (int i=0;i<bins.size();i++)
			for (int j=0;j<3;j++)
				series[j][i]=bins.get(i)[j];
		dataset.addSeries(title,series);
		// Thrown even after a complete read, to mark the normal end of the stream.
		throw new EOFException();
	}

	public void saveAsSVG(File file) throws IOException {
		XYBlockRenderer renderer=new XYBlockRenderer();
		renderer.setPaintScale(paintScale);
		JFreeChart chart=new JFreeChart(title,new XYPlot(dataset,new NumberAxis("horizontal"),new NumberAxis("vertical"),renderer));
		chart.removeLegend();
		SVGGraphics2D g2=new SVGGraphics2D(600,600);
		chart.draw(g2,new Rectangle(600,600));
		Files.writeString(file.toPath(),g2.getSVGDocument());
	}
}
