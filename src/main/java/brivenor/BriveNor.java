/*
 * Reads a ';'-separated CSV of G and M codes line by line and turns each qualifying line into a
 * LaTeX table row through processLine. main echoes every row to standard output and writes it to a
 * .tex file. Any line for which processLine returns null is skipped.
 */
package brivenor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;

public class BriveNor {
	/**
	 * Converts one ';'-separated CSV line into a LaTeX table row. Returns null
	 * for lines that do not describe a G or M code.
	 */
	static String processLine(String line) {
		String[] cols = line.split(";");
		if (cols == null)
			return null;
		if (cols.length < 3)
			return null;
		String gcode_prefix = "gcode-";
		String link = "";
		String gcode = cols[0];
		if (gcode.startsWith("M") || gcode.startsWith("G")) {
			// The label wraps the code with dots and spaces turned into underscores, so "G28.1"
			// gives "{gcode-G28_1}". The \ref and \pageref cells share this label.
			link = "{" + gcode_prefix + gcode.replace('.', '_').replace(' ', '_') + "}";
		} else
			return null;
		String title = cols[1];
		String info = cols[2];
		String notes = "";
		boolean noref = false;
		if (cols.length > 3) {
			notes = cols[3];
			// A fourth column starting with " -" suppresses both reference cells, which then print
			// " - " instead.
			if (notes.startsWith(" -"))
				noref = true;
		}
		StringBuffer sb = new StringBuffer();
		sb.append(gcode);
		sb.append(" & ");
		sb.append(title);
		sb.append(" & ");
		sb.append(info);
		sb.append(" & ");
		sb.append(noref ? " - " : " \\ref" + link);
		sb.append(" & ");
		sb.append(noref ? " - " : "\\pageref" + link);

		sb.append(" \\\\");
		return sb.toString();
	}

	public static void main(String...args) {
		try {
			File csvFile = new File("/Users/alice/OblaDex-Manual/alices-g-code-reference.csv");
			File texFile = new File("/Users/alice/OblaDex-Manual/latex/supported-code-ref.tex");

			PrintWriter texWriter = new PrintWriter(texFile);
			FileReader fileReader = new FileReader(csvFile);
			BufferedReader br = new BufferedReader(fileReader);
			StringBuffer actions = new StringBuffer();
			String line;
			while ((line = br.readLine()) != null) {
				String tex = processLine(line);
				if (tex != null) {
					System.out.println(tex);
					texWriter.println(tex);
				}
			}

			texWriter.close();
			fileReader.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
