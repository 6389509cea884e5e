/*
 * Builds a printable HTML page as one string, with page size, margins and font size read from
 * preferences. The constructor writes the head and a stylesheet into the shared builder, and the
 * add methods then append markup to it in call order. A table is written by addTable, then
 * addTableHeader and addTableRow calls, then closeTable. print closes the body and returns the
 * text, so it belongs at the end.
 */
package com.minedor.print;

import android.util.Base64;

import com.minedor.mobilesales.Global;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

public class HtmlPrinter {

	public HtmlPrinter() {
		String header = 
				"<html>\n"
				+ "<head>\n"
				+ "<meta charset=\"utf-8\">\n"
				+ "<style type=\"text/css\">\n"
						+ "@media print {\n"
							+ "@page\n"
							+ "{\n"
							+ "    size:  auto;\n"
							+ "    margin: 5mm;\n"
							+ "}\n"
							+ "html, body {\n"
							+ "width: 210mm;\n"
							+ "height: 297mm;\n"
							+ "}\n"
						+ "}\n"
						+ "html {\n"
						+ "display: table;\n"
						+ "margin: auto;\n"
						+ "}"
						+ ".normal {font: 13pt serif;}\n"
						+ ".bold { font: 13pt bold serif;}\n"
						+ ".underline { font: 13pt serif;  text-decoration: underline;}\n"
						+ ".big { font: 16pt bold serif; }\n"
						+ "div {margin: 3mm 0mm 1mm 0mm;}\n"
						+ "img {max-height: 100%; max-height: 100px;}\n"
						+ "table {width: 100%;\n"
						+ "    border-collapse: collapse; border: 1px solid gray;\n"
						+ "   }\n"
						+ "   td, th {\n"
						+ "    border: 1px solid gray;  padding: 3px;\n"
						+ "   }\n"
						+ "   th {\n"
						+ "    text-align: left;\n"
						+ "    background: silver;\n"
						+ "    color: black;\n"
						+ "   }\n"
					  + " body {\n"
					  + "   max-height: 400px;\n"
					  + "   max-width: 400px;\n"
					  + "   background-color: white;\n"
					  + "   marning: 5mm auto;\n"
					  + " }\n"
					  + "</style>\n"
				+ "<body>";

		// Each preset value in the stylesheet is swapped for a preference, so the literal text
		// matched here must stay in step with the stylesheet above. For example, a font size of 8
		// gives "font: 8pt" for the normal classes and "font: 11pt" for big. The page height and
		// width also set the body's maximum size, in mm rather than px.
		header = header
				.replaceAll(
						"font: 13pt", "font: " + Global.parseInt(Global.preferences.getString("print_page_font_size", "8")) + "pt")
				.replaceAll(
						"font: 16pt", "font: " + (Global.parseInt(Global.preferences.getString("print_page_font_size", "8")) + 3) + "pt")
				.replaceAll(
						"width: 210mm;", "width: " + Global.parseInt(Global.preferences.getString("print_page_width", "210")) + "mm;")
				.replaceAll(
						"height: 297mm;", "height: " + Global.parseInt(Global.preferences.getString("print_page_height", "297")) + "mm;")
				.replaceAll(
						"max-height: 400px;", "max-height: " + Global.parseInt(Global.preferences.getString("print_page_height", "297")) + "mm;")
				.replaceAll(
						"max-width: 400px;", "max-width: " + Global.parseInt(Global.preferences.getString("print_page_width", "210")) + "mm;")
				.replaceAll(
						"margin: 5mm;", "margin: " + Global.parseInt(Global.preferences.getString("print_page_padding", "5")) + "mm;")
				.replaceAll(
						"padding: 5mm;", "padding: " + Global.parseInt(Global.preferences.getString("print_page_padding", "5")) + "mm;");

		// The simple_page option turns the silver table-header background white.
		if (Global.preferences.getBoolean("simple_page", false))
			header = header.replaceAll("background: silver;", "background: white;");

		// Holds the whole page so far; every add method and print append to it.
		mContext = new StringBuilder(header);
	}

	/**
	 * Align 1, 2 and 3 map to center, left and right, and any other value adds no align attribute.
	 * Font 0 to 3 picks one of the stylesheet classes, and any other value leaves the div without
	 * a class.
	 */
	public void addText(String label, String text, int align, int font) {
		String div = "<div";
		switch (align) {
			case (1):
				div += " align=\"center\"";
				break;
			case (2):
				div += " align=\"left\"";
				break;
			case (3):
				div += " align=\"right\"";
				break;
		}
		switch (font) {
			case (0):
				div += " class=\"normal\">";
				break;
			case (1):
				div += " class=\"bold\">";
				break;
			case (2):
				div += " class=\"underline\">";
				break;
			case (3):
				div += " class=\"big\">";
				break;
			default:
				div += ">";
				break;
		}
		// Label and text are written into the markup as given, joined by one space.
		div += label + " " + text;
		div += "</div>";

		mContext.append(div).append("\n");
	}

	/**
	 * Defaults to left alignment with the normal font.
	 */
	public void addText(String label, String text) {
		addText(label, text, 2, 0);
	}

	/**
	 * Looks up the label from a resource id, then builds the div as above.
	 */
	public void addText(int Id, String text, int align, int font) {
		addText(Global.getResourceString(Id), text, align, font);
	}

	public void addText(int Id, String text) {
		addText(Global.getResourceString(Id), text);
	}

	public void addTable(String title, float[] cw) {

		// The title and column widths are not used; only the table tag is written.
		mContext.append("<table class=\"normal\">\n");

	}

	/**
	 * Each entry of cw is a resource id, and its string becomes one header cell in a single row.
	 */
	public void addTableHeader(String title, int[] cw) {
		StringBuilder td = new StringBuilder();
		for (int aCw : cw) {
			String Id = Global.getResourceString(aCw);
			td.append("<th>").append(Id).append("</th>");
		}
		mContext.append("<tr>").append(td).append("</tr>\n");

	}

	/**
	 * Writes one cell per array entry, in order. Caption rows get an azure background so they
	 * stand out from data rows.
	 */
	public void addTableRow(String title, String[] row, boolean caption) {
		StringBuilder str = new StringBuilder();
		for (String aRow : row) {
			str.append("<td>").append(aRow).append("</td>");
		}
		if (caption) {
			mContext.append("<tr bgcolor=\"Azure\">").append(str).append("</tr>\n");
		} else {

			mContext.append("<tr>").append(str).append("</tr>\n");
		}
	}

	public void addTableRow(String title, String[] row) {
		addTableRow(title, row, false);
	}

	public void closeTable() {
		mContext.append("</table>\n");
	}

	/**
	 * Reads the whole file into memory and embeds it as a base64 JPEG data URI. If anything
	 * throws, the error is logged and nothing is appended.
	 */
	public void addImage(String file) {
		try {
			File f = new File(file);
			FileInputStream fis = new FileInputStream(f);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			for (int readNum; (readNum = fis.read(buf, 0, 1024)) != -1; ) {
				baos.write(buf, 0, readNum);
			}
			fis.close();
			baos.close();

			byte[] img = baos.toByteArray();
			String base64string = "<img src=\"data:image/jpeg;base64,"
					+ Base64.encodeToString(img, Base64.DEFAULT) + "\" />";

			mContext.append(base64string);
		} catch (Exception e) {
			Global.log(e);
		}
	}

	/**
	 * Appends the closing tags on every call, so calling it twice would add them twice.
	 */
	public String print() {

		mContext.append("</body></html>");

		return mContext.toString();
	}

	private StringBuilder mContext;

}
