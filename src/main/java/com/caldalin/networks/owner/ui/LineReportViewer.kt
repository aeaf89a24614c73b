/*
 * Renders a line report into a Bitmap off the main thread, shows it in a pinch-zoomable frame and
 * saves it to the gallery on request. Three holders share each bitmap: bitmapState for the shown
 * image, pinnedState for the image a save holds, and compressingImage for the image a running save
 * is writing. releaseBitmap recycles a bitmap only when no holder still refers to it. A new report
 * id clears and recycles the old image, then renders. The save button pins the shown image and
 * calls startSave, either directly or through the permission launcher via pendingImage; startSave
 * releases the image when the write ends.
 */
package com.caldalin.networks.owner.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.caldalin.networks.owner.data.LineReportOut
import com.caldalin.networks.owner.data.OwnerTime
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/** Recycles [bitmap] unless it is null, already recycled, or still shown or pinned. */
private fun releaseBitmap(bitmap: Bitmap?, shown: Bitmap?, pinned: Bitmap?) {
    // The checks use identity (===), so a bitmap that is still shown or pinned is never recycled
    // while it may be drawn or written. Null and already-recycled bitmaps are skipped, so recycle
    // never runs twice on one bitmap.
    if (bitmap == null || bitmap.isRecycled || bitmap === shown || bitmap === pinned) return
    bitmap.recycle()
}

/**
 * Shows a line report rendered as a zoomable image and lets the user save it
 * to the gallery.
 */
@Composable
fun LineReportViewer(report: LineReportOut) {
    val context = LocalContext.current
    val bitmapState = remember { mutableStateOf<Bitmap?>(null) }
    // The image handed to a save; it must outlive the save.
    val pinnedState = remember { mutableStateOf<Bitmap?>(null) }
    // renderFailed is keyed on report.id, so a new report resets it; saving and note belong to a
    // save, which may outlive its report. bitmapState and pinnedState are not keyed, so their
    // bitmaps carry over to the next report and are released by hand.
    var renderFailed by remember(report.id) { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    var note by remember { mutableStateOf<SaveNote?>(null) }

    // A new report id cancels the previous render coroutine and starts this one.
    LaunchedEffect(report.id) {
        renderFailed = false

        val current = bitmapState.value
        if (current != null) {
            bitmapState.value = null
            // Let a frame pass so the old image is no longer drawn before it is recycled.
            withFrameNanos { }
            // The pinned image is passed in, so an image held by a running save is kept here and
            // recycled by that save when it ends.
            releaseBitmap(current, bitmapState.value, pinnedState.value)
        }

        // created owns the rendered bitmap until it is published. If cancellation or an error
        // comes between rendering and publishing, the finally block recycles it.
        val created = AtomicReference<Bitmap?>(null)
        try {
            val rendered = withContext(Dispatchers.Default) {
                LineReportImage.render(context, report).also { created.set(it) }
            }
            // If the effect was cancelled during the render, nothing is published, and finally
            // recycles the new bitmap because created still holds it.
            if (!isActive) return@LaunchedEffect

            bitmapState.value = rendered
            // Clearing created hands ownership to bitmapState, so the finally block releases
            // nothing.
            created.set(null)
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so that a replaced report is not shown as a render failure.
            throw cancelled
        } catch (e: Exception) {
            renderFailed = true
        } finally {
            // getAndSet(null) empties the slot so the bitmap is released at most once, and only if
            // it is neither shown nor pinned.
            releaseBitmap(created.getAndSet(null), bitmapState.value, pinnedState.value)
        }
    }

    // The save coroutine and the permission callback read this flag after the viewer may have left
    // composition; it tells them to stop treating bitmapState and pinnedState as live holders.
    val alive = remember { AtomicBoolean(true) }

    // Names the bitmap a running save is writing; onDispose must not recycle it.
    val compressingImage = remember { AtomicReference<Bitmap?>(null) }
    // The keys are remembered state objects that never change, so onDispose runs only when the
    // viewer leaves composition.
    DisposableEffect(bitmapState, pinnedState) {
        onDispose {
            alive.set(false)
            val render = bitmapState.value
            val save = compressingImage.get()
            bitmapState.value = null
            // Suppose the shown image is also being saved. Then render === save, so it is skipped
            // here, and startSave's finally, seeing alive false, passes null holders and recycles
            // it.
            if (render !== save) releaseBitmap(render, shown = null, pinned = null)
            // A running save releases the pinned image itself when it ends.
            if (save == null) {
                val held = pinnedState.value
                pinnedState.value = null
                // If the pinned image is the shown one, the step above already handled it.
                if (held !== render) releaseBitmap(held, shown = null, pinned = null)
            }
        }
    }

    val image = bitmapState.value
    val scope = rememberCoroutineScope()
    val pendingImage = remember { AtomicReference<Bitmap?>(null) }
    val instant = report.source == "instant"

    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        val claimed = pendingImage.getAndSet(null) ?: return@rememberLauncherForActivityResult
        // pendingImage is claimed with getAndSet, so the image is taken only once. If the viewer
        // has gone or the image is already recycled, the save is dropped and the saving flag is
        // cleared.
        if (!alive.get() || claimed.isRecycled) {
            if (!claimed.isRecycled) releaseBitmap(claimed, shown = null, pinned = null)
            saving = false
            return@rememberLauncherForActivityResult
        }
        if (!granted) {
            saving = false
            // The image is unpinned before release, so it is recycled only if it is no longer
            // shown.
            if (pinnedState.value === claimed) pinnedState.value = null
            releaseBitmap(claimed, shown = bitmapState.value, pinned = pinnedState.value)
            note = SaveNote.Failed("اسمح بحفظ الصور في المعرض ثم أعد المحاولة")
        } else {
            // With permission granted, the claimed image follows the same save path as the direct
            // case.
            startSave(
                compressingImage = compressingImage,
                scope = scope,
                onSavingChange = { saving = it },
                context = context,
                report = report,
                onNoteChange = { note = it },
                pinnedState = pinnedState,
                alive = alive,
                bitmapState = bitmapState,
                savingImage = claimed,
            )
        }
    }

    Panel(contentPadding = PaddingValues(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                Text("تقرير الأرصدة", color = Owner.colors.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text(
                    OwnerTime.formatIso(report.generated_at),
                    color = Owner.colors.muted,
                    fontSize = 12.sp,
                )
            }
            Pill(
                if (instant) "فوري" else "تلقائي",
                tone = if (instant) Tone.Brand else Tone.Neutral,
            )
        }
        Spacer(Modifier.height(12.dp))

        // Frame the image at its own aspect ratio.
        val ratio = image?.let { it.width.toFloat() / it.height }
        // While no image is shown, the last measured ratio keeps the frame's size.
        val measuredRatio = remember { mutableFloatStateOf(0f) }
        // SideEffect records the ratio only after a composition that shows an image. Example:
        // 1080×1920 stores 0.5625, which keeps the frame's height while the next report loads.
        image?.let { current ->
            SideEffect {
                measuredRatio.floatValue = current.width.toFloat() / current.height
            }
        }
        // Before any image has been measured, the ratio is 0, so the frame falls back to a fixed
        // 140dp height.
        val effectiveRatio = ratio ?: measuredRatio.floatValue
        val frameShape = RoundedCornerShape(12.dp)
        val frame = Modifier
            .fillMaxWidth()
            .then(
                if (effectiveRatio > 0f) Modifier.aspectRatio(effectiveRatio)
                else Modifier.height(140.dp),
            )
            .clip(frameShape)
            .border(1.dp, Owner.colors.line, frameShape)
            .clipToBounds()

        // A render failure takes priority over the loading box, since the image stays null after a
        // failure.
        when {
            renderFailed -> Text(
                "تعذر عرض التقرير",
                color = Owner.colors.muted,
                fontSize = 13.sp,
            )
            image == null -> LoadingBox(frame)
            else -> {
                // The Bitmap is wrapped again only when the bitmap instance changes.
                val imageBitmap = remember(image) { image.asImageBitmap() }
                // Zoom and pan reset to identity whenever the report changes.
                var scale by remember(report.id) { mutableFloatStateOf(1f) }
                var offset by remember(report.id) { mutableStateOf(Offset.Zero) }
                BoxWithConstraints(frame) {
                    // Pinch to zoom and drag to pan.
                    Image(
                        imageBitmap,
                        contentDescription = null,
                        modifier = Modifier
                            .size(maxWidth, maxHeight)
                            .pointerInput(Unit) {
                                // Zoom factors multiply and pans add up, so two pinches of 1.5
                                // give a scale of 2.25.
                                detectTransformGestures { _, pan, zoom, _ ->
                                    scale *= zoom
                                    offset += pan
                                }
                            }
                            .graphicsLayer {
                                // The transform is applied at draw time, and the frame's
                                // clipToBounds keeps the enlarged image inside the border.
                                scaleX = scale
                                scaleY = scale
                                translationX = offset.x
                                translationY = offset.y
                            },
                    )
                }
            }
        }

        Text(
            "اضغط بإصبعين للتكبير",
            color = Owner.colors.faint,
            fontSize = 11.sp,
            modifier = Modifier.padding(top = 8.dp),
        )

        Spacer(Modifier.height(10.dp))

        // The button is enabled only while an image exists and no save is running. The image is
        // pinned before any save starts, so a report change cannot recycle it mid-write.
        TonalButton(
            "حفظ في المعرض",
            onClick = {
                val toSave = image ?: return@TonalButton
                pinnedState.value = toSave
                saving = true
                note = null

                // Up to API 28, writing to the gallery needs WRITE_EXTERNAL_STORAGE.
                val needsStoragePermission =
                    Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
                        ContextCompat.checkSelfPermission(
                            context,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        ) != PackageManager.PERMISSION_GRANTED

                if (needsStoragePermission) {
                    // pendingImage carries the pinned bitmap across the permission dialog to the
                    // launcher callback.
                    pendingImage.set(toSave)
                    permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                } else {
                    startSave(
                        compressingImage = compressingImage,
                        scope = scope,
                        onSavingChange = { saving = it },
                        context = context,
                        report = report,
                        onNoteChange = { note = it },
                        pinnedState = pinnedState,
                        alive = alive,
                        bitmapState = bitmapState,
                        savingImage = toSave,
                    )
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = image != null && !saving,
            icon = Icons.Rounded.Download,
        )

        // At most one banner shows at a time, and onClick clears it to null when a new save
        // starts.
        when (val n = note) {
            SaveNote.Saved -> {
                Spacer(Modifier.height(8.dp))
                Banner(
                    "حُفظت الصورة في المعرض",
                    tone = Tone.Positive,
                    icon = Icons.Rounded.CheckCircle,
                )
            }
            is SaveNote.Failed -> {
                Spacer(Modifier.height(8.dp))
                Banner(n.message, tone = Tone.Negative)
            }
            null -> Unit
        }
    }
}

/**
 * Writes savingImage on the IO dispatcher, then reports the result through onNoteChange.
 * Afterwards it clears its marks in compressingImage and pinnedState and recycles the image unless
 * the viewer still shows or pins it.
 */
private fun startSave(
    compressingImage: AtomicReference<Bitmap?>,
    scope: CoroutineScope,
    onSavingChange: (Boolean) -> Unit,
    context: Context,
    report: LineReportOut,
    onNoteChange: (SaveNote) -> Unit,
    pinnedState: MutableState<Bitmap?>,
    alive: AtomicBoolean,
    bitmapState: MutableState<Bitmap?>,
    savingImage: Bitmap,
) {
    // The marker is set before launch, so a dispose that happens before the coroutine starts still
    // leaves this image alone.
    compressingImage.set(savingImage)
    scope.launch {
        onSavingChange(true)
        try {
            val result = withContext(Dispatchers.IO) {
                try {
                    LineReportImage.saveToGallery(context, savingImage, report)
                    SaveNote.Saved
                } catch (e: Throwable) {
                    // A failure becomes a Failed note with the exception's message, or fallback
                    // text when the message is null.
                    SaveNote.Failed(e.message ?: "تعذر حفظ الصورة")
                }
            }
            onNoteChange(result)
        } finally {
            onSavingChange(false)
            // compareAndSet clears the marker only if it still names this image, so a later save's
            // marker is kept.
            compressingImage.compareAndSet(savingImage, null)
            if (pinnedState.value === savingImage) {
                pinnedState.value = null
            }
            // Once the viewer is gone, both holders count as empty, so the image is recycled,
            // since onDispose left it to this save.
            releaseBitmap(
                savingImage,
                shown = if (alive.get()) bitmapState.value else null,
                pinned = if (alive.get()) pinnedState.value else null,
            )
        }
    }
}
