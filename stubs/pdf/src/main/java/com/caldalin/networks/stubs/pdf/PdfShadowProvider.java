/*
 * Registers the PDF writer stand-in (PdfDocumentStandIn) with Robolectric, which loads every
 * ShadowProvider service on the test class path.
 */
package com.caldalin.networks.stubs.pdf;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import org.robolectric.internal.ShadowProvider;
import org.robolectric.internal.ClassTracker;

public final class PdfShadowProvider implements ShadowProvider {
    @Override
    public void reset(ClassTracker tracker) {}

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return List.of(Map.entry("android.graphics.pdf.PdfDocument", PdfDocumentStandIn.class.getName()));
    }
}
