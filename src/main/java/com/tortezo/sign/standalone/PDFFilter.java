package com.tortezo.sign.standalone;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Filtro del selector de archivos: carpetas y archivos .pdf.
 */
public class PDFFilter extends FileFilter {

	@Override
	public boolean accept(File f) {
		return f.isDirectory() || f.getName().toLowerCase().endsWith(".pdf");
	}

	@Override
	public String getDescription() {
		return "PDF (*.pdf)";
	}
}
