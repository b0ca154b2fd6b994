package elnevo.interred.de.apppublishing.databinding;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.ViewDataBinding;

import com.github.barteksc.pdfviewer.PDFView;

import elnevo.interred.de.apppublishing.R;

/**
 * Binding of the layout simple_pdf_reader, as data binding writes it: one field per view with an
 * id. DataBindingUtil.setContentView finds it by the layout's name and calls bind(View).
 */
public class SimplePdfReaderBinding extends ViewDataBinding {

    public final PDFView pdfView;

    public final Toolbar toolbar;

    private SimplePdfReaderBinding(View root, PDFView pdfView, Toolbar toolbar) {
        super(root);
        this.pdfView = pdfView;
        this.toolbar = toolbar;
    }

    public static SimplePdfReaderBinding bind(View root) {
        return new SimplePdfReaderBinding(root, (PDFView) root.findViewById(R.id.pdf_view), (Toolbar) root.findViewById(R.id.toolbar));
    }
}
