// Stand-in for AndroidPdfViewer (com.github.barteksc), which no registry here serves: the handle
// type that PDFView's configurator accepts.
package com.github.barteksc.pdfviewer.scroll;

public interface ScrollHandle {
}
