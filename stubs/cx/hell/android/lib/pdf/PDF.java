/*
 * Stand-in for the native PDF library's document class (cx.hell.android.lib.pdf.PDF): the document is
 * opened with Apache PDFBox, which reads the page sizes and renders the pages.
 */
package cx.hell.android.lib.pdf;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class PDF {
	PDDocument document;

	/**
	 * box names the page box the sizes are read from; this stand-in always reads the crop box, which
	 * is the media box when the page sets none. The file is read whole, so no handle stays open.
	 */
	public PDF(File file, int box) throws IOException {
		document = Loader.loadPDF(Files.readAllBytes(file.toPath()));
	}

	public PDDocument getDocument() {
		return document;
	}
}
