package ru.ixrerel.widgets;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ru.ixrerel.IxrerelApplication;
import ru.ixrerel.R;
import ru.ixrerel.activities.BaseActivity;
import ru.ixrerel.helpers.ViewsHelper;

/****************************************************************
  Выбранные пользователем вложения: превью и список их Uri
  ***************************************************************/
public class AttachesLayout {

    private final String TAG = IxrerelApplication.composeTag(this);

    // Превью изображения занимает размер
    private static final int IMAGE_PREVIEW_SIZE_DP = 60;
    // Радиус скругления углов превью
    private static final int IMAGE_PREVIEW_CORNERS_RADIUS_DP = 7;

    // Контейнер, содержащий все вью иконок ( заголовок "Вложения" + список элементов )
    private LinearLayout attachLayout;
    // Контейнер с иконками
    private LinearLayout attachList;

    //  Список добавленных вложений
    private ArrayList<Uri> attachesUris = new ArrayList<Uri>();

    // Для добавления новой иконки вложения.
    private final LayoutInflater layoutInflater;

    // Размер превью иконки вложения
    private int imagePreviewSizePx;
    private int imagePreviewCornersRadiusPx;

    // Находим контейнеры в активити, берём LayoutInflater и конвертируем dp -> px
    public AttachesLayout(BaseActivity inActivity){
        // Both containers must exist in the activity's layout, otherwise they are null and
        // addAttach fails.
        this.attachLayout = (LinearLayout)inActivity.findViewById(R.id.linearlayout_taskcardcomments_attaches_layout);
        this.attachList = (LinearLayout)inActivity.findViewById(R.id.linearlayout_taskcardcomments_attaches_list);
        this.layoutInflater = inActivity.getLayoutInflater();
        this.imagePreviewSizePx = ViewsHelper.convertDpToPixel(IMAGE_PREVIEW_SIZE_DP, inActivity);
        this.imagePreviewCornersRadiusPx = ViewsHelper.convertDpToPixel(IMAGE_PREVIEW_CORNERS_RADIUS_DP, inActivity);
    }

    // Добавление вложения.
    public void addAttach(Uri inUri)
    {
        // Отобразить таблицу, если она была спрятана ( первое добавление вложения )
        if(attachLayout.getVisibility() == View.GONE) {
            attachLayout.setVisibility(View.VISIBLE);
        }

        // A duplicate Uri gets neither a second icon nor a second list entry.
        if (!attachesUris.contains(inUri)) addFileIcon(attachList, inUri);
        storeReferenceInList( inUri );
    }

    private void addFileIcon(LinearLayout inFileList, Uri inUri )
    {
        // The preview is decoded from inUri.getPath(); anything that does not decode as an image
        // falls back to the text item with the file name.
        Bitmap bitmapPreview = createPreviewFromPath(inUri.getPath());
        View previewView;
        if(bitmapPreview == null) {
            previewView = layoutInflater.inflate(R.layout.attach_preview_text_item, inFileList, false);
            TextView textViewName = (TextView) previewView.findViewById(R.id.textview_attach_name);
            textViewName.setText( getFileName(inUri) );
        } else {
            previewView = layoutInflater.inflate(R.layout.attach_preview_image_item, inFileList, false);
            ImageView imageViewPreview = (ImageView)previewView.findViewById(R.id.imageview_attach_preview);
            Bitmap roundedBitMap = ViewsHelper.getRoundedCornerBitmap(bitmapPreview, imagePreviewCornersRadiusPx);
            // The source is recycled only after the rounded bitmap is built from it; moving this
            // line up would round a recycled bitmap.
            bitmapPreview.recycle();
            imageViewPreview.setImageBitmap( roundedBitMap );
        }
        // Сохраним ссылку под кнопкой
        previewView.findViewById(R.id.button_attachpreview_delete).setTag( new UriReference(inUri, previewView) );
        inFileList.addView(previewView);
        attachLayout.invalidate();
    }

    // Из пути к файлу - получить его картинку
    private Bitmap createPreviewFromPath(String imagePath) {
        Bitmap thumbnail = loadSampleImage(imagePath);
        if(thumbnail != null){
            // Уменьшим загруженный сэмпл до размера превью
            Bitmap finalPreview = scaleExactly(thumbnail);
            // A sample already of the preview's size comes back as it is, and is kept.
            if (finalPreview != thumbnail) thumbnail.recycle();
            return finalPreview;
        }
        return null;
    }

    // Вырезает из центра картинки квадрат и масштабирует его до размера превью
    private Bitmap scaleExactly(Bitmap inBitmap)
    {
        // Example with a 120 px preview: an 800x600 photo gives min 600, scale 0.2, deltaX 100,
        // deltaY 0, so the centred 600x600 square becomes 120x120.
        int min = Math.min( inBitmap.getWidth() , inBitmap.getHeight() );
        // коэффициент для масштабирования
        float exactScaleCoefficient = (float)imagePreviewSizePx / min;

        Matrix matrix = new Matrix();
        matrix.postScale(exactScaleCoefficient, exactScaleCoefficient);

        // это для прямоугольных фото. обрезать до квадрата
        int deltaX = (inBitmap.getWidth() - min) / 2;
        int deltaY = (inBitmap.getHeight() - min) / 2;

        return Bitmap.createBitmap(inBitmap, deltaX, deltaY, min, min, matrix, true);
    }

    // Из пути к файлу - сделать уменьшенную картинку для последующего ресайза до размера превью
    private Bitmap loadSampleImage(String imagePath)
    {
        // Example with a 120 px preview: a short side of 2000 gives 2000/120 - 1 = 15, decoding
        // about 133 px. Subtracting one keeps the decoded short side above the preview size, so
        // scaleExactly only shrinks.
        final int REDUCE_PIXELS_SQUARE = 1;
        // Пропускаем загрузку, чтобы узнать размер картинки
        BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
        onlyBoundsOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, onlyBoundsOptions);

        // Non-positive bounds mean the file could not be decoded as an image; null makes the
        // caller show the file name instead.
        if( (onlyBoundsOptions.outHeight <= 0) || (onlyBoundsOptions.outWidth <= 0) ) {
            return null;
        }
        int origMinSize = Math.min(onlyBoundsOptions.outWidth, onlyBoundsOptions.outHeight);

        // Если исходная картинка не намного больше нужной - грузим "как есть"
        int scale = (origMinSize / imagePreviewSizePx) - REDUCE_PIXELS_SQUARE;
        // Small images, for example a 200 px short side with a 120 px preview, give 0 and are
        // loaded at full size.
        if (scale < 1) {
            scale = 1;
        }

        // The same options object is reused, so inJustDecodeBounds must be reset or the second
        // decode returns no pixels.
        onlyBoundsOptions.inJustDecodeBounds = false;
        onlyBoundsOptions.inSampleSize = scale;
        return BitmapFactory.decodeFile(imagePath, onlyBoundsOptions);
    }


    // Имя файла из последнего сегмента пути
    private String getFileName(Uri inUri)
    {
        return inUri.getLastPathSegment();
    }

    private boolean storeReferenceInList(Uri inUri)
    {
        // добавляем Uri в список вложений, если его там не существовало
        if(!attachesUris.contains(inUri)) {
            return attachesUris.add(inUri);
        }
        return false;
    }

    // Полная очистка вложений
    public void hideAttaches()
    {
        removeAllAttaches(); // очищаем таблицу
        attachLayout.setVisibility(View.GONE); // скрываем
    }

    private void removeAllAttaches()
    {
        attachList.removeAllViews();
        attachesUris.clear(); // Очищаем массив URI файлов вложений
    }

    public void removeAttach(View deleteButton)
    {
        // The tag must be the UriReference set in addFileIcon; any other view throws
        // ClassCastException.
        UriReference attachPair = (UriReference)deleteButton.getTag();

        // Удалим хранящийся Uri из списка
        attachesUris.remove(attachPair.getUri());
        // Удалим превью вложения для удаленной иконки
        attachList.removeView(attachPair.getPreviewLayout());

        // Если все вложения удалены - прячем интерфейс
        if(attachesUris.size() <= 0) {
            hideAttaches();
        }

    }


    // Список Uri выбранных пользователем вложений
    public ArrayList<Uri> getAttachesUris()
    {
        // Returns the live list, so changes made by callers affect the stored attachments.
        return this.attachesUris;
    }


    /**
     * Links one delete button to its Uri and the preview view to remove.
     */
    private class UriReference
    {
        private Uri uri;
        private View previewLayout;

        public UriReference(Uri uri, View previewLayout) {
            this.uri = uri;
            this.previewLayout = previewLayout;
        }

        public Uri getUri() {
            return uri;
        }

        public View getPreviewLayout() {
            return previewLayout;
        }
    }

}
