/*
 * Collects text lines, tables and images in the order they are added, then writes them all into a
 * single PDF when print is called. Each add call only queues an item in content; tables are queued
 * as a String key that points into tables, so rows and headers can still be filled in after the
 * table is placed. print calls pdfInit first, which opens the document and builds the fonts that
 * every holder's addToDocument reads. Then it walks content in order, and each item renders itself
 * into the shared document field.
 */
package com.minedor.print;

import android.annotation.SuppressLint;
import android.content.Context;

import com.minedor.mobilesales.Global;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("UseSparseArrays")
public class PdfPrinter {
	
	/**
	 * Queued text line made of a description and a value that share one alignment and one font
	 * style. It is rendered only during print, after pdfInit has created the fonts it picks from.
	 */
	private class TitleHolder{
		public String description, value;
		public int aligment, font;
		
		public TitleHolder(String description, String value, int aligment, int font) {
			this.description = description;
			this.value = value;
			this.aligment = aligment;
			this.font = font;
		}
		
		/**
		 * The description and value go into one Paragraph with the outer leading. An explicit
		 * newline is appended only when both parts are non-null, which adds a blank gap after a
		 * filled "label: value" pair. A font code outside 0–3 leaves the paragraph's font unset.
		 */
		public void addToDocument(){
			Paragraph p = new Paragraph();
			p.setLeading(leading);
			p.setAlignment(aligment);
			// font: 0 - обычный, 1 - жирный, 2 - подчёркнутый, 3 - крупный жирный
			switch (font) {
			case Font.NORMAL: p.setFont(nFont); break;
			case Font.BOLD: 	p.setFont(bFont); break;
			case 2: p.setFont(uFont); break;
			case 3: p.setFont(bigFont); break;
			default: break;
			}
			p.add(description);
			p.add(value);
			if(description != null && value != null)
				p.add(Chunk.NEWLINE);
			try {
				document.add(p);
			} catch (DocumentException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Buffers one table's header and rows until print. columns comes from the length of the width
	 * array, and every header or row must match that length exactly.
	 */
	private class TableHolder {
		private int columns;
		private float[] columnWidhts;
		private String[] header;
		/**
		 * Maps a zero-based row index within rows (the header is not counted) to a colour. Only
		 * the presence of a key matters, so any value greys the row.
		 */
		private HashMap<Integer, Integer> rowsColor = new HashMap<Integer, Integer>();
		private ArrayList<String[]> rows = new ArrayList<String[]>();
		
		public TableHolder(int columns, float[] widhts) {
			this.columns = columns;
			this.columnWidhts = widhts;
		}
		
		public void addToDocument() {
			PdfPTable table = new PdfPTable(columns);
			table.setSpacingBefore(fontSize);
			table.setWidthPercentage(100);
			try {
				table.setWidths(columnWidhts);
			} catch (DocumentException e) {
				e.printStackTrace();
			}
			table.setHorizontalAlignment(PdfPTable.ALIGN_CENTER);
			
			// Header cells are grey only when the simple_page preference is off. If addTableHeader
			// was never called for this table, header is null, and print catches the resulting
			// exception and returns false.
			for (String value : header) {
				PdfPCell cell = new PdfPCell(new Phrase(value, nFont));
				cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
				cell.setMinimumHeight(fontSize*2);
				cell.setVerticalAlignment(PdfPCell.ALIGN_CENTER);
				if(!mSimplePage)
					cell.setBackgroundColor(BaseColor.LIGHT_GRAY);
				table.addCell(cell);
			}
			
			int rowId=0;
			for (String[] row : rows) {
				for (String val : row) {
					if (val == null)
						val = "";
					PdfPCell c1 = new PdfPCell(new Phrase(val, nFont));
					// Float.parseFloat is used only as a test: "12.50" is right-aligned like a
					// number, while "abc" or an empty cell throws and falls back to left
					// alignment.
					try {
						Float.parseFloat(val);
						c1.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
					} catch (NumberFormatException e) {
						c1.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
					}
					c1.setVerticalAlignment(PdfPCell.ALIGN_CENTER);
					// With the default font size of 8, every cell is at least 16 units tall.
					c1.setMinimumHeight(fontSize*2);
					// Row highlighting ignores mSimplePage, unlike the header shading above.
					if(rowsColor.get(rowId) != null)
						c1.setBackgroundColor(BaseColor.LIGHT_GRAY);
					table.addCell(c1);
				}
				rowId++;
			}
			
			try {
				document.add(table);
			} catch (DocumentException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Only the first header with the right length is kept; a second call or a wrong-sized
		 * array is logged and dropped.
		 */
		public void addHeader(String[] row) {
			if(header != null || row.length != columns){
				Global.Log("Error: header", false);
				return;
			}
			header = row;
		}
		
		public void addRow(String[] row) {
			if(row.length != columns){
				Global.Log("Error: row", false);
				return;
			}
			rows.add(row);
		}
		
		public void putRowColor(int id, int color){
			rowsColor.put(id, color);
		}
	}
	
	private BaseFont bfNormal;
	private Font nFont, bFont, uFont, bigFont;
	private PdfWriter pdfWriter;
	private PdfContentByte pdfContent;
	private Document document;
	
	/**
	 * Table holders looked up by the key that addTable also queues into content. A repeated key
	 * replaces the holder, so every queued copy of that key renders the newest table.
	 */
	private HashMap<String, TableHolder> tables = new HashMap<String, TableHolder>();
	/**
	 * Ordered render list that mixes String table keys, TitleHolder and Image; print dispatches on
	 * the runtime type.
	 */
	private ArrayList<Object> content = new ArrayList<Object>();
	
	private Context context;
	private float fontSize, leading, width, height;
	private boolean mSimplePage;
	
	/**
	 * Page size and font size are read from string preferences and parsed with Integer.valueOf, so
	 * a non-numeric value throws here. For example, the default width of 210 becomes 210 × 2.83333
	 * = 594.9993, which is then passed to Global.round with 2 digits. The default font size of 8
	 * gives a leading of 8 × 1.3 = 10.4.
	 */
	public PdfPrinter(Context context) {
		this.context = context;
		int  h = Integer.valueOf(Global.preferences.getString("print_page_height", "297"));
		int w = Integer.valueOf(Global.preferences.getString("print_page_width", "210"));
		
		height = (float)Global.round(h*2.83333, 2);
		width = (float)Global.round(w*2.83333, 2);
		fontSize = Integer.valueOf(Global.preferences.getString("print_page_font_size", "8"));
		leading = (float) (fontSize*1.3);
		mSimplePage = Global.preferences.getBoolean("simple_page", false);
	}
	
	// Методы для добавления контента
	public void addText(String description, String value, int alignment, int font){
		content.add(new TitleHolder(description, value, alignment, font));
	}
	public void addText(String str1, String str2){
		content.add(new TitleHolder(str1, str2, Element.ALIGN_LEFT, Font.NORMAL));
	}
	public void addText(int res, String str, int alignment, int font){
		content.add(new TitleHolder(Global.getResourceString(res), str, alignment, font));
	}
	public void addText(int res, String str){
		content.add(new TitleHolder(Global.getResourceString(res), str, Element.ALIGN_LEFT, Font.NORMAL));
	}
	
	/**
	 * The key is queued now but the holder is stored separately, so rows added later still appear
	 * at this position.
	 */
	public void addTable(String key, float[] widhts){
		content.add(key);
		tables.put(key, new TableHolder(widhts.length, widhts));
	}
	
	public void addImage(String path){
		try {
			Image img = Image.getInstance(path);
			img.setAlignment(Element.ALIGN_LEFT);
			img.setBorder(Image.NO_BORDER);
			// The image is scaled to fit a square one tenth of the page width. If loading fails,
			// the error is logged and nothing is queued.
			img.scaleToFit(width/10, width/10);
			content.add(img);
		} catch (Exception e) {
			Global.Log(e);
		}
	}
	
	/**
	 * Entries in arrayId are string resource ids resolved through the Context; an unknown key is
	 * ignored silently.
	 */
	public void addTableHeader(String key, int[] arrayId){
		TableHolder t = tables.get(key);
		if(t != null){
			String[] temp = new String[arrayId.length];
			for (int i = 0; i < arrayId.length; i++) {
				temp[i] = context.getString(arrayId[i]);
			}
			t.addHeader(temp);
		}
	}

	public void addTableRow(String key, String[] arrayStr){
		TableHolder t = tables.get(key);
		if(t != null){
			t.addRow(arrayStr);
		}
	}
	
	// key - Ключ по которому происходит поиск таблицы
	// row - индекс строки таблицы
	// color - любое значение выделяет строку серым цветом
	public void putTableRowColor(String key, int row, int color){
		TableHolder t = tables.get(key);
		if(t != null){
			t.putRowColor(row, color);
		}
	}
	
	/**
	 * Any exception during setup or rendering is logged and reported as false, and in that case
	 * the document is not closed. content is not cleared, so a second call writes the same items
	 * again into a new Document.
	 */
	public boolean print(String outFileName){
		try {
			pdfInit(outFileName);
			for (Object object : content) {
				if(object instanceof String)
					tables.get((String) object).addToDocument();
				else if(object instanceof TitleHolder)
					((TitleHolder) object).addToDocument();
				else if(object instanceof Image)
					document.add((Image) object);
			}
			document.close();
			return true;
		} catch (Exception e) {
			Global.Log(e);
		}
		return false;
	}
	
	private void pdfInit(String outFileName) throws Exception{
		document = new Document();
		document.setPageSize(new Rectangle(width, height));
		
		pdfWriter = PdfWriter.getInstance(document, new FileOutputStream(outFileName));
		document.open();
		
		pdfContent = pdfWriter.getDirectContent();
		
		// Копирование шрифта из ресурсов приложения в каталог PDF
		File fontFile = new File(Global.pdfDirectory+"times.ttf");
		// The bundled TrueType font is copied from assets into the PDF directory only when no
		// readable copy is there yet, because BaseFont.createFont below loads it from a file path.
		if(!fontFile.canRead()){
			InputStream in = context.getAssets().open("fonts/times.ttf");
    		BufferedInputStream inBuff = new BufferedInputStream(in);
    		FileOutputStream outFile = new FileOutputStream(fontFile);
    		byte[] buff = new byte[1024];
    		int read;
    		while((read = inBuff.read(buff)) != -1)
    			outFile.write(buff, 0, read);
    		inBuff.close();
    		outFile.close();
		}
        
		// IDENTITY_H with EMBEDDED lets the text use any Unicode glyph in the font, including the
		// Cyrillic strings the app prints.
		bfNormal = BaseFont.createFont(fontFile.getAbsolutePath(), BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
		
		pdfContent.setFontAndSize(bfNormal, fontSize);
		
		nFont = new Font(bfNormal, fontSize, Font.NORMAL);
		bFont = new Font(bfNormal, fontSize, Font.BOLD);
		uFont = new Font(bfNormal, fontSize, Font.UNDERLINE);
		// The large bold size is truncated to an int: a size of 8 gives (int) 10.4 = 10.
		bigFont = new Font(bfNormal, (int)(fontSize*1.3), Font.BOLD);
	}
}
