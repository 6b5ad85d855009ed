/*
 * Screen for creating a new employee or editing an existing one. onCreate reads the "_id" extra
 * and loads the employee, the distinct positions and the departments from the local database. It
 * then looks up the views, wires their listeners and, when editing, fills the form. Phone and chat
 * rows are added at runtime and tracked in parallel lists, with each row's type kept in its type
 * button's tag. A photo is picked or captured, downsampled, rotated and compressed to JPEG bytes.
 * Saving builds a fresh Employee from the form, sends it in a CreateUpdateEmployeeRequest, and on
 * finish marks the list and card screens for refresh and closes.
 */
package ru.ixrerel.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.TextView;

import com.github.ignition.core.widgets.RemoteImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.ixrerel.R;
import ru.ixrerel.controller.requests.CreateUpdateEmployeeRequest;
import ru.ixrerel.helpers.CustomDialog;
import ru.ixrerel.helpers.ErrorReporter;
import ru.ixrerel.helpers.Format;
import ru.ixrerel.helpers.KeyboardHelper;
import ru.ixrerel.helpers.ViewsHelper;
import ru.ixrerel.model.Employee;
import ru.ixrerel.model.Gender;
import ru.ixrerel.model.Phone;
import ru.ixrerel.model.PhoneType;
import ru.ixrerel.storage.EmployeeDaoHelper;

/**
 * Holds all form state in fields, so the order of the onCreate steps matters: data first, then
 * views, then listeners, then the filled values.
 */
public class EmployeeEditActivity extends BaseActivity {

  /**
   * Value of the "_id" extra that marks a new employee; intentActivity(Context) passes it.
   */
  private static final int NO_ID = -1;
  /**
   * PHOTO_MENU and the *_CHOOSER values are dialog ids for showDialog and onCreateDialog;
   * CHOOSE_IMAGE and CAPTURE_IMAGE are request codes for startActivityForResult and
   * onActivityResult.
   */
  private static final int PHOTO_MENU = 1;
  private static final int BIRTHDAY_DIALOG = 2;
  private static final int CHOOSE_IMAGE = 3;
  private static final int CAPTURE_IMAGE = 4;
  private static final int POSITION_CHOOSER = 5;
  private static final int PHONE_TYPE_CHOOSER = 6;
  private static final int CHAT_TYPE_CHOOSER = 7;
  private static final int DEPARTMENT_CHOOSER = 8;

  /**
   * Each chat type may appear in at most one chat row, because rows take their type out of
   * remainingChatTypes.
   */
  private enum ChatType { ICQ, JABBER, SKYPE }
  /**
   * Order must line up with the entries of R.array.phone_types, because the phone type dialog maps
   * the tapped index straight into this list.
   */
  private final List<PhoneType> phoneTypes = Arrays.asList(
      PhoneType.MOBILE, PhoneType.ADDITIONAL, PhoneType.WORK,
      PhoneType.HOME, PhoneType.FAX, PhoneType.OTHER);
  private final List<ChatType> chatTypes = Arrays.asList(ChatType.ICQ, ChatType.SKYPE, ChatType.JABBER);
  /**
   * Chat types not yet used by any row. Together with the row types it always makes up all three
   * types. It is a HashSet, so the plus button and the chooser see the types in hash order, not
   * declaration order.
   */
  private Set<ChatType> remainingChatTypes = new HashSet<ChatType>(chatTypes);

  /**
   * Null for a new employee, and also null when the id was not found in the database.
   */
  private Employee employee;
  private boolean isNew;
  /**
   * First the file Uri the camera writes to, then the Uri of the last processed image.
   */
  private Uri newPhotoUri;
  /**
   * JPEG bytes of the chosen photo, at most about 1000 px on a side; stays null until a photo is
   * processed, and only then is it sent.
   */
  private byte[] newPhoto;

  /**
   * Row targets for the shared chooser dialogs, set by a row's type button just before showDialog
   * so the dialog listener knows which row to change.
   */
  private Button currentPhoneTypeButton;
  private Button currentChatTypeButton;
  private TextView currentChatValueText;

  /**
   * Kept so onPrepareDialog can replace its items every time it is shown.
   */
  private CustomDialog chatTypeDialog;
  
  private List<String> positions;
  private List<String> departments;
  /**
   * Department id sent on save. For a new employee it stays 0 until a department is picked.
   */
  private int departmentId;
  /**
   * Parallel to departments: index i of both lists describes the same department.
   */
  private List<Integer> departmentIds;

  /**
   * Wall-clock milliseconds when the camera was launched. 0 means no capture was started, and
   * getRotation then skips the media store lookup.
   */
  private long lastCaptureTime;

  private LayoutInflater inflater;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    setContentView(R.layout.employee_edit);

    // loadData must run first because initViews reads isNew and fillWithData reads employee;
    // findViews must run before initViews wires listeners on the found views.
    loadData();
    findViews();
    initViews();
    if (!isNew) fillWithData();
  }

  private void loadData() {
    // Requires the "_id" extra; both intentActivity overloads always put it.
    int employeeId = getIntent().getExtras().getInt("_id");
    isNew = employeeId == NO_ID;
    employee = isNew ? null : getHelper().getEmployeeDao().queryForId(employeeId);
    positions = EmployeeDaoHelper.getDistinctPositions(getHelper());

    departments = new ArrayList<String>();
    departmentIds = new ArrayList<Integer>();
    // Fills both lists in step so a dialog index can be used for the name and the id alike.
    EmployeeDaoHelper.getDistinctDepartments(getHelper(), departments, departmentIds);
  }

  private Button birthdayPickerButton;
  private EditText aboutMeText;
  private CheckBox hideBirthdayCheckBox;
  private EditText loginText;
  private EditText passwordText;
  private CheckBox showPasswordCheckbox;
  private TextView emailText;
  private TextView headerText;
  private TextView firstNameText;
  private TextView lastNameText;
  private TextView middleNameText;
  private TextView positionText;
  private EditText departmentText;
  private View middleNameRow;
  private View lastNamePlusButton;
  private View middleNameMinusButton;
  private View positionDropdownButton;
  private View departmentDropdownButton;
  private EditText behaviourText;
  private EditText innText;
  private EditText passportDataText;
  private View saveButton;
  private View cancelButton;
  private View accountSectionHeader;
  private View additionalSectionHeader;
  private View accountSection;
  private View additionalSection;
  private View birthdayPlusMinusButton;
  private View birthdaySection;
  private RemoteImageView remotePhoto;
  private View photoFrame;
  private ViewGroup phoneTableContainer;
  private ViewGroup chatTableContainer;
  
  private Button genderMaleButton;
  private Button genderFemaleButton;

  private Button statusInOfficeButton;
  private Button statusOutOfOfficeButton;
  
  /**
   * Parallel lists: index i of phoneTypeButtons and phoneValueTexts belongs to the same row.
   * Removing by object in the minus listener keeps the indexes aligned for getPhones and getChat.
   */
  private final List<Button> phoneTypeButtons = new ArrayList<Button>();
  private final List<TextView> phoneValueTexts = new ArrayList<TextView>();
  private final List<Button> chatTypeButtons = new ArrayList<Button>();
  private final List<TextView> chatValueTexts = new ArrayList<TextView>();
  
  private View phonePlusButton;
  private View chatPlusButton;

  /**
   * Adds one editable phone row; a null phone gives an empty row of type MOBILE.
   */
  private void addPhoneRow(Phone phone) {
    final View view = inflater.inflate(R.layout.employee_edit_phone_row, phoneTableContainer, false);
    // Inflates with attachToRoot false so the container's layout params apply, then attaches
    // explicitly.
    phoneTableContainer.addView(view);

    final Button phoneTypeButton = (Button)view.findViewById(R.id.phoneTypeButton);
    final TextView phoneValueText = (TextView)view.findViewById(R.id.phoneValue);
    final View phoneMinusButton = view.findViewById(R.id.phoneMinusButton);

    phoneTypeButtons.add(phoneTypeButton);
    phoneValueTexts.add(phoneValueText);

    phoneMinusButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Drops the row from the screen and from both lists, so it is not saved.
        phoneTableContainer.removeView(view);
        phoneTypeButtons.remove(phoneTypeButton);
        phoneValueTexts.remove(phoneValueText);
      }
    });
    phoneTypeButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // The phone type dialog is created once and shared by all rows, so it needs the row it
        // should change.
        currentPhoneTypeButton = phoneTypeButton;
        showDialog(PHONE_TYPE_CHOOSER);
      }
    });
    if (phone != null) {
      updatePhoneTypeForButton(PhoneType.fromString(phone.getPhoneType()), phoneTypeButton);
      phoneValueText.setText(phone.getPhone());
    } else updatePhoneTypeForButton(PhoneType.MOBILE, phoneTypeButton);
  }

  /**
   * Adds a chat row of the given type and takes that type out of remainingChatTypes. Callers pass
   * only a free type: the plus button takes one from the set, and fillWithData adds each type at
   * most once.
   */
  private void addChatRow(ChatType chatType, String value) {
    remainingChatTypes.remove(chatType);
    // Once the third row is added the set is empty, and the plus button hides so no fourth row can
    // be added.
    if (remainingChatTypes.size() == 0) chatPlusButton.setVisibility(View.INVISIBLE);
    final View view = inflater.inflate(R.layout.employee_edit_chat_row, chatTableContainer, false);
    chatTableContainer.addView(view);

    final Button chatTypeButton = (Button)view.findViewById(R.id.chatTypeButton);
    final TextView chatValueText = (TextView)view.findViewById(R.id.chatValue);
    final View chatMinusButton = view.findViewById(R.id.chatMinusButton);

    chatTypeButtons.add(chatTypeButton);
    chatValueTexts.add(chatValueText);
    
    chatMinusButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        chatTableContainer.removeView(view);
        chatTypeButtons.remove(chatTypeButton);
        chatValueTexts.remove(chatValueText);
        // The type read back from the tag becomes free again, so the plus button can show once
        // more.
        remainingChatTypes.add((ChatType)chatTypeButton.getTag());
        chatPlusButton.setVisibility(View.VISIBLE);
      }
    });
    chatTypeButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // With no free type the chooser would have nothing to offer, so the tap is ignored.
        if (remainingChatTypes.size() == 0) return;
        currentChatTypeButton = chatTypeButton;
        currentChatValueText = chatValueText;
        showDialog(CHAT_TYPE_CHOOSER);
      }
    });
    // Sets the tag that getChat and the minus listener read, and the hint that names the type in
    // an empty field.
    updateChatType(chatType, chatTypeButton, chatValueText);
    chatValueText.setText(value);
  }

  /**
   * Activity managed dialogs call this once per id and reuse the dialog after that, so listeners
   * read the current* fields when clicked instead of capturing a row.
   */
  @Override protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case PHOTO_MENU:
        dialog = createPhotoDialog();
        break;
      case POSITION_CHOOSER:
        dialog = createPositionDialog();
        break;
      case PHONE_TYPE_CHOOSER:
        dialog = createPhoneTypeDialog();
        break;
      case CHAT_TYPE_CHOOSER:
        dialog = createChatTypeDialog();
        break;
      case DEPARTMENT_CHOOSER:
        dialog = createDepartmentDialog();
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  private Dialog createChatTypeDialog() {
    // Created without a listener; prepareChatTypeDialog sets both the items and the listener
    // before each display.
    chatTypeDialog = new CustomDialog(this, R.string.chat, R.array.chat_types);
    return chatTypeDialog.getDialog();
  }

  private Dialog createPhoneTypeDialog() {
    CustomDialog customDialog = new CustomDialog(this, R.string.phone, R.array.phone_types);
    customDialog.setOnClickListener(new CustomDialog.Listener() {
      @Override public void onClick(int menuItemNumber, int id) {
        // The tapped index picks from phoneTypes and updates the row recorded in
        // currentPhoneTypeButton.
        updatePhoneTypeForButton(phoneTypes.get(menuItemNumber), currentPhoneTypeButton);
      }
    });
    return customDialog.getDialog();
  }

  private Dialog createDepartmentDialog() {
    CustomDialog customDialog = new CustomDialog(this, R.string.department, departments);
    customDialog.setOnClickListener(new CustomDialog.Listener() {
      @Override public void onClick(int menuItemNumber, int id) {
        // The same index selects the name shown and the id that will be saved.
        departmentText.setText(departments.get(menuItemNumber));
        departmentId = departmentIds.get(menuItemNumber);
      }
    });
    return customDialog.getDialog();
  }

  private Dialog createPositionDialog() {
    CustomDialog customDialog = new CustomDialog(this, R.string.position, positions);
    customDialog.setOnClickListener(new CustomDialog.Listener() {
      @Override public void onClick(int menuItemNumber, int id) {
        positionText.setText(positions.get(menuItemNumber));
      }
    });
    return customDialog.getDialog();
  }

  private Dialog createPhotoDialog() {
    CustomDialog customDialog = new CustomDialog(this, R.string.photo, R.array.photo_menu);
    customDialog.setOnClickListener(new CustomDialog.Listener() {
      @Override public void onClick(int menuItemNumber, int id) {
        // Index 0 opens the gallery picker and index 1 the camera, by the order of
        // R.array.photo_menu.
        switch (menuItemNumber) {
          case 0: startChoosePhotoIntent();
            break;
          case 1:
            startCapturePhotoIntent();
        }
      }
    });
    return customDialog.getDialog();
  }

  /**
   * Runs before every display of a managed dialog, which keeps the chat list matched to the
   * current free types.
   */
  @Override protected void onPrepareDialog(int id, Dialog dialog) {
    switch (id) {
    case CHAT_TYPE_CHOOSER:
      prepareChatTypeDialog();
      break;
    default:
      super.onPrepareDialog(id, dialog);
      break;
    }
  }

  /**
   * Lists only the free types and maps the tapped label back to a type by comparing strings. For
   * example, with ICQ and Skype rows present, the free set is {JABBER}; choosing Jabber on the ICQ
   * row frees ICQ, takes Jabber and relabels the row.
   */
  private void prepareChatTypeDialog() {
    final List<String> items = new ArrayList<String>();
    for (ChatType chatType : remainingChatTypes) {
      items.add(getString(getChatTypeStringId(chatType)));
    }
    chatTypeDialog.setItems(items);
    chatTypeDialog.setOnClickListener(new CustomDialog.Listener() {
      @Override public void onClick(int menuItemNumber, int id) {
        ChatType oldChatType = (ChatType)currentChatTypeButton.getTag();
        ChatType newChatType = getChatTypeFromString(items.get(menuItemNumber));
        // Frees the old type before taking the new one, keeping each type either free or used by
        // exactly one row.
        remainingChatTypes.add(oldChatType);
        remainingChatTypes.remove(newChatType);
        updateChatType(newChatType, currentChatTypeButton, currentChatValueText);
      }
    });
  }

  private void updatePhoneTypeForButton(PhoneType phoneType, Button button) {
    button.setTag(phoneType);
    button.setText(PhoneType.getPhoneTypeStringId(phoneType));
  }

  private void updateChatType(ChatType chatType, Button button, TextView valueText) {
    final int chatTypeStringId = getChatTypeStringId(chatType);
    button.setTag(chatType);
    button.setText(chatTypeStringId);
    // The hint shows the type's name inside an empty value field.
    valueText.setHint(chatTypeStringId);
  }

  private int getChatTypeStringId(ChatType chatType) {
    return chatType == ChatType.ICQ ? R.string.icq
      : (chatType == ChatType.SKYPE ? R.string.skype : R.string.jabber);
  }

  /**
   * Any string that is neither the ICQ nor the Skype label maps to JABBER.
   */
  private ChatType getChatTypeFromString(String str) {
    return str.equals(getString(R.string.icq)) ? ChatType.ICQ
      : (str.equals(getString(R.string.skype)) ? ChatType.SKYPE : ChatType.JABBER);
  }

  /**
   * Launches the camera with a file to write to. When no file Uri can be made, nothing starts.
   * lastCaptureTime is stored before the launch so getRotation can find the new media store entry.
   */
  private void startCapturePhotoIntent() {
    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    newPhotoUri = getNewImageFileUri();
    if (newPhotoUri != null) {
      lastCaptureTime = new Date().getTime();
      intent.putExtra(MediaStore.EXTRA_OUTPUT, newPhotoUri);
      startActivityForResult(intent, CAPTURE_IMAGE);
    }
  }

  /**
   * Returns null when external storage is not mounted (an error is shown) or the folder can't be
   * created. Otherwise it returns a file Uri named "IMG_" plus a yyyyMMdd_HHmmss timestamp and
   * ".jpg".
   */
  private Uri getNewImageFileUri() {
    Uri outputFileUri = null;
    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      showError(R.string.sdcard_not_available);
    } else {
      File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
          Environment.DIRECTORY_PICTURES), "Ixrerel");
      if (!mediaStorageDir.exists()) {
        if (!mediaStorageDir.mkdirs()) {
          Log.d(TAG, "Failed to create directory");
          return outputFileUri;
        }
      }
      String timeStamp = Format.formatDateTime(new Date(), "yyyyMMdd_HHmmss");
      File mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_"+ timeStamp + ".jpg");
      outputFileUri = Uri.fromFile(mediaFile);
    }
    return outputFileUri;
  }

  private void startChoosePhotoIntent() {
    Intent intent = new Intent(Intent.ACTION_PICK);
    intent.setType("image/*");
    startActivityForResult(intent, CHOOSE_IMAGE);
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only RESULT_OK is handled; a cancelled pick or capture leaves the current photo unchanged.
    if (resultCode == RESULT_OK) switch (requestCode) {
    case CHOOSE_IMAGE:
      processImageIntent(data.getData(), false);
      break;
    case CAPTURE_IMAGE:
      // A thumbnail in the "data" extra is recycled at once; the full image is read from
      // newPhotoUri, the file given to the camera.
      if (data != null && data.getExtras() != null) {
        Bitmap bitmap = (Bitmap)data.getExtras().get("data");
        if (bitmap != null) {
          bitmap.recycle();
          System.gc();
        }
      }
      if (newPhotoUri != null) {
        processImageIntent(newPhotoUri, true);
      }
      break;
    }
  }

  /**
   * Decodes the image twice: a copy of at most 200 px for the on-screen photo and one of at most
   * 1000 px for upload. Only camera images are rotated. On IOException the exception goes to
   * processException and the photo fields keep their old values.
   */
  private void processImageIntent(Uri imageUri, boolean rotateIfNecessary) {
    try {
      int rotation = 0;
      // getRotation yields -1 when nothing is found, which exifOrientationToDegrees turns into 0,
      // so no rotation happens.
      if (rotateIfNecessary) rotation = exifOrientationToDegrees(getRotation(imageUri.getPath()));
      Bitmap image = decodeAndDownsampleImage(imageUri, 200);
      Bitmap scaled = decodeAndDownsampleImage(imageUri, 1000);
      if (rotation != 0) {
        image = rotate(image, rotation);
        scaled = rotate(scaled, rotation);
      }
      remotePhoto.setImageBitmap(image);
      newPhotoUri = imageUri;
      newPhoto = compress(scaled);
      // Only the upload copy is recycled, after compression; the small copy stays in use by the
      // image view.
      scaled.recycle();
      System.gc();
    } catch (IOException ex) {
      processException(ex);
    }
  }

  /**
   * Returns a new rotated bitmap and recycles the input, so callers must switch to the returned
   * bitmap.
   */
  private Bitmap rotate(Bitmap bitmap, int degrees) {
    Matrix matrix = new Matrix();
    matrix.preRotate(degrees);
    Bitmap oldBitmap = bitmap;
    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    oldBitmap.recycle();
    System.gc();
    return bitmap;
  }
  
  // Looks up the orientation of the just captured image in the media store (matched by size and time),
  // falling back to the EXIF data of the file
  private int getRotation(String imagePath) {
    // -1 means no orientation found yet and triggers the EXIF fallback.
    int rotation = -1;
    try {
      long fileSize = new File(imagePath).length();
      Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        new String[] { MediaStore.Images.ImageColumns.ORIENTATION, MediaStore.Images.ImageColumns.SIZE,
          MediaStore.Images.ImageColumns.DATE_ADDED }, null, null,
        MediaStore.Images.ImageColumns.DATE_ADDED + " desc");
      // The media store is searched only after a capture was started in this activity, newest rows
      // first.
      if (cursor != null && lastCaptureTime != 0 && cursor.getCount() != 0) {
        while (cursor.moveToNext()) {
          long size = cursor.getLong(1);
          long dateAdded = cursor.getLong(2);
          // Matches on exact byte size and on DATE_ADDED (seconds) no earlier than one second
          // before launch. For example, a launch at 5,500 ms gives a threshold of 5 - 1 = 4
          // seconds.
          if (size == fileSize && dateAdded >= lastCaptureTime / 1000 - 1) {
            rotation = cursor.getInt(0);
            break;
          }
        }
      }
      if (cursor != null) cursor.close();
      // A file without an orientation tag yields -1.
      if (rotation == -1) rotation = new ExifInterface(imagePath).getAttributeInt(
          ExifInterface.TAG_ORIENTATION, -1);
    } catch (Exception e) {
      // Any failure is reported and the rotation found so far is returned, possibly -1.
      ErrorReporter.processHandledException(e);
    }
    return rotation;
  }

  private byte[] compress(Bitmap bitmap) {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      // JPEG at quality 70, which sets the upload size.
      bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
      return stream.toByteArray();
  }

  /**
   * Maps only the three pure rotations to degrees. Every other value, including -1, normal and the
   * flip orientations, becomes 0.
   */
  private static int exifOrientationToDegrees(int exifOrientation)
  {
      if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
          return 90;
      }
      else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
          return 180;
      }
      else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
          return 270;
      }
      return 0;
  }

  /**
   * First reads only the bounds, then decodes with the smallest power-of-two sample size that fits
   * both sides within requiredSize. For a 3264x2448 image, 1000 gives scale 4 (816x612) and 200
   * gives scale 32 (102x76).
   */
  private Bitmap decodeAndDownsampleImage(Uri selectedImage, int requiredSize) throws IOException {
    BitmapFactory.Options o = new BitmapFactory.Options();
    o.inJustDecodeBounds = true;
    // The stream is reopened for the second pass because the bounds pass has already consumed the
    // first one.
    InputStream stream = getContentResolver().openInputStream(selectedImage);
    BitmapFactory.decodeStream(stream, null, o);
    stream.close();
    int scale = 1;
    // Integer division, so a side of 1001 at scale 1 still doubles the scale.
    while (o.outWidth / scale > requiredSize || o.outHeight / scale > requiredSize) {
      scale *= 2;
    }
    BitmapFactory.Options o2 = new BitmapFactory.Options();
    o2.inSampleSize = scale;
    stream = getContentResolver().openInputStream(selectedImage);
    Bitmap bitmap = BitmapFactory.decodeStream(stream, null, o2);
    stream.close();
    return bitmap;
  }

  private void findViews() {
    loginText = (EditText) findViewById(R.id.login);
    passwordText = (EditText) findViewById(R.id.password);
    showPasswordCheckbox = (CheckBox) findViewById(R.id.showPasswordCheckbox);
    emailText = (TextView) findViewById(R.id.email);
    headerText = (TextView) findViewById(R.id.headerText);
    accountSectionHeader = findViewById(R.id.account_section_header);
    additionalSectionHeader = findViewById(R.id.additionalSectionHeader);
    accountSection = findViewById(R.id.account_section);
    additionalSection = findViewById(R.id.additionalSection);
    birthdayPlusMinusButton = findViewById(R.id.birthday_plus_minus_button);
    birthdaySection = findViewById(R.id.birthday_section);
    hideBirthdayCheckBox = (CheckBox)findViewById(R.id.hideBirthdayCheckbox);
    firstNameText = (TextView) findViewById(R.id.first_name);
    lastNameText = (TextView) findViewById(R.id.last_name);
    middleNameText = (TextView) findViewById(R.id.middle_name);
    positionText = (TextView)findViewById(R.id.position);
    middleNameRow = findViewById(R.id.middle_name_row);
    lastNamePlusButton = findViewById(R.id.last_name_plus_button);
    middleNameMinusButton = findViewById(R.id.middle_name_minus_button);
    positionDropdownButton = findViewById(R.id.positionDropdownButton);
    departmentDropdownButton = findViewById(R.id.departmentDropdownButton);
    photoFrame = findViewById(R.id.photo_frame);
    remotePhoto = (RemoteImageView) findViewById(R.id.remote_photo);
    phoneTableContainer = (ViewGroup)findViewById(R.id.phoneTable);
    chatTableContainer = (ViewGroup)findViewById(R.id.chatTable);
    phonePlusButton = findViewById(R.id.phonePlusButton);
    chatPlusButton = findViewById(R.id.chatPlusButton);
    birthdayPickerButton = (Button)findViewById(R.id.birthdayPickerButton);
    genderMaleButton = (Button)findViewById(R.id.genderMaleButton);
    genderFemaleButton = (Button)findViewById(R.id.genderFemaleButton);
    statusInOfficeButton = (Button)findViewById(R.id.statusInOffice);
    statusOutOfOfficeButton = (Button)findViewById(R.id.statusOutOfOffice);
    aboutMeText = (EditText) findViewById(R.id.aboutMe);
    departmentText = (EditText) findViewById(R.id.department);
    behaviourText = (EditText) findViewById(R.id.behaviour);
    innText = (EditText) findViewById(R.id.inn);
    passportDataText = (EditText) findViewById(R.id.passportData);
    saveButton = findViewById(R.id.saveButton);
    cancelButton = findViewById(R.id.cancelButton);
  }

  private void initViews() {
    // Header text depends on isNew, which loadData sets.
    headerText.setText(isNew ? R.string.new_employee : R.string.employee);
    showPasswordCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
      @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The text class flag is combined with the variation, because the variation alone doesn't
        // set an input type.
        passwordText.setInputType(
            (isChecked ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD) |
            InputType.TYPE_CLASS_TEXT);
      }
    });
    // The middle name row starts hidden even when editing; the last-name plus button reveals it.
    middleNameRow.setVisibility(View.GONE);
    lastNamePlusButton.setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) {
        middleNameRow.setVisibility(View.VISIBLE);
      }
    });
    middleNameMinusButton.setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) {
        middleNameRow.setVisibility(View.GONE);
      }
    });
    ViewsHelper.setupVisibilityToggling(accountSectionHeader, accountSection, false);
    ViewsHelper.setupVisibilityToggling(additionalSectionHeader, additionalSection, false);
    ViewsHelper.setupVisibilityToggling(birthdayPlusMinusButton, birthdaySection, true);
    photoFrame.setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) {
        showDialog(PHOTO_MENU);
      }
    });
    phonePlusButton.setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) {
        addPhoneRow(null);
      }
    });
    chatPlusButton.setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) {
        // The plus button is visible only while some type is free, so next() always has an element
        // here.
        addChatRow(remainingChatTypes.iterator().next(), "");
      }
    });
    DatePickerHelper.setupDatePicker(this, birthdayPickerButton);
    positionDropdownButton.setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) {
        showDialog(POSITION_CHOOSER);
      }
    });
    OnClickListener showDepartmentChooser = new OnClickListener() {
      @Override public void onClick(View v) {
        showDialog(DEPARTMENT_CHOOSER);
      }
    };
    departmentText.setOnClickListener(showDepartmentChooser);
    departmentDropdownButton.setOnClickListener(showDepartmentChooser);
    // Defaults for a new employee; fillWithData overrides both pairs when editing.
    genderMaleButton.setSelected(true);
    setupTogglingButtons(genderMaleButton, genderFemaleButton);
    statusInOfficeButton.setSelected(true);
    setupTogglingButtons(statusInOfficeButton, statusOutOfOfficeButton);
    saveButton.setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) {
        saveEmployee();
      }
    });
    cancelButton.setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) {
        setResult(RESULT_CANCELED);
        finish();
      }
    });
    KeyboardHelper.hideKeyboardOnEnterIfTheLast(this, passwordText);
    KeyboardHelper.hideKeyboardOnEnterIfTheLast(this, passportDataText);
  }

  /**
   * Sends the gathered employee, isNew choosing create or update. Only on finish does it flag the
   * list and card screens for refresh and close; until then the form stays open.
   */
  private boolean saveEmployee() {
    final Employee newEmployee = gatherData();
    new CreateUpdateEmployeeRequest(this, newEmployee, isNew) {
      @Override protected void onFinish(Employee employee) {
        UpdateNotifier.setNeedsUpdating(EmployeesListActivity.class);
        UpdateNotifier.setNeedsUpdating(EmployeeCardActivity.class);
        finish();
      }
    }.commit();
    return false;
  }

  /**
   * Builds a fresh Employee from the form. When editing, it copies from the loaded employee the
   * id, city, street and house, which the form has no fields for, and the appearance day; a new
   * employee gets the current date.
   */
  private Employee gatherData() {
    final Employee newEmployee = new Employee();
    if (!isNew) {
      newEmployee.setId(employee.getId());
      newEmployee.setCityName(employee.getCityName());
      newEmployee.setStreet(employee.getStreet());
      newEmployee.setHouse(employee.getHouse());
    }
    newEmployee.setLogin(getText(loginText));
    newEmployee.setPassword(getText(passwordText));
    newEmployee.setFirstName(getText(firstNameText));
    newEmployee.setMiddleName(getText(middleNameText));
    newEmployee.setLastName(getText(lastNameText));
    newEmployee.setPositionName(getText(positionText));
    newEmployee.setEmail(getText(emailText));
    // Exactly one gender button is selected at a time, so the other one decides female.
    newEmployee.setGender(genderMaleButton.isSelected() ? Gender.MALE.toString() : Gender.FEMALE.toString());
    newEmployee.setBirthday(DatePickerHelper.getDate(birthdayPickerButton));
    newEmployee.setHideMyBirthday(hideBirthdayCheckBox.isChecked());
    newEmployee.setAboutMe(getText(aboutMeText));
    newEmployee.setPhones(getPhones());
    newEmployee.setIcq(getChat(ChatType.ICQ));
    newEmployee.setSkype(getChat(ChatType.SKYPE));
    newEmployee.setJabber(getChat(ChatType.JABBER));
    newEmployee.setDepartmentId(departmentId);
    newEmployee.setBehaviour(getText(behaviourText));
    // Status is sent as a fixed string chosen by the selected status button.
    newEmployee.setStatusName(statusInOfficeButton.isSelected() ? "in-office" : "out-of-office");
    newEmployee.setInn(getText(innText));
    newEmployee.setPassportData(getText(passportDataText));
    newEmployee.setAppearanceDay(isNew ? new Date() : employee.getAppearanceDay());
    // Leaves the photo unset unless a new one was processed, so an unchanged photo is not sent
    // again.
    if (newPhoto != null) newEmployee.setNewPhoto(newPhoto);
    return newEmployee;
  }

  /**
   * Finds the row whose tag holds the type and returns its trimmed value, or "" when no row has
   * that type.
   */
  private String getChat(ChatType chatType) {
    for (int i = 0; i < chatTypeButtons.size(); i++) {
      if (chatTypeButtons.get(i).getTag() == chatType)
        return getText(chatValueTexts.get(i));
    }
    return "";
  }

  /**
   * Builds one Phone per row, in row order, including rows whose value is empty.
   */
  public Collection<Phone> getPhones() {
    final ArrayList<Phone> phones = new ArrayList<Phone>();
    for (int i = 0; i < phoneTypeButtons.size(); i++) {
      final PhoneType type = (PhoneType)phoneTypeButtons.get(i).getTag();
      final String phone = clearPhone(getText(phoneValueTexts.get(i)), type);
      phones.add(new Phone(phone, type));
    }
    return phones;
  }

  // Keeps only digits and whitespace; additional numbers get the "+7--" prefix
  private String clearPhone(String phone, PhoneType type) {
    // For example "+7 (912) 345-67" becomes "7 912 34567", and as ADDITIONAL "+7--7 912 34567".
    final String digits = phone.replaceAll("[^\\d\\s]", "");
    return type == PhoneType.ADDITIONAL ? "+7--" + digits : digits ;
  }

  private String getText(TextView textView) {
    // Trimmed, so text of only spaces saves as "".
    return textView.getText().toString().trim();
  }

  /**
   * Makes the two buttons behave like a radio pair: a tap selects the tapped one and clears the
   * other.
   */
  private void setupTogglingButtons(final Button button1, final Button button2) {
    button1.setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) {
        button1.setSelected(true);
        button2.setSelected(false);
      }
    });
    button2.setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) {
        button1.setSelected(false);
        button2.setSelected(true);
      }
    });
  }

  private void fillWithData() {
    // When the id was not found, only an error is shown and the form keeps its defaults.
    if (employee == null) showError(R.string.employee_not_found);
    else {
      firstNameText.setText(employee.getFirstName());
      lastNameText.setText(employee.getLastName());
      middleNameText.setText(employee.getMiddleName());
      positionText.setText(employee.getPositionName());
      emailText.setText(employee.getEmail());
      // Starts a remote load only when there is a photo URL and the image view has not loaded one
      // yet.
      if (!TextUtils.isEmpty(employee.getPhoto()) && !remotePhoto.isLoaded()) {
        remotePhoto.setImageUrl(employee.getPhoto());
        remotePhoto.loadImage();
      }
      for (Phone phone : employee.getPhones()) {
        addPhoneRow(phone);
      }
      // Each non-empty chat value becomes a row and takes its type out of the free set.
      if (!TextUtils.isEmpty(employee.getIcq())) addChatRow(ChatType.ICQ, employee.getIcq());
      if (!TextUtils.isEmpty(employee.getJabber())) addChatRow(ChatType.JABBER, employee.getJabber());
      if (!TextUtils.isEmpty(employee.getSkype())) addChatRow(ChatType.SKYPE, employee.getSkype());
      boolean isMale = Gender.MALE.toString().equals(employee.getGender());
      genderMaleButton.setSelected(isMale);
      genderFemaleButton.setSelected(!isMale);
      // Status is compared with the R.string.in_office text; anything else selects out-of-office.
      boolean inOffice = getString(R.string.in_office).equals(employee.getStatusName());
      statusInOfficeButton.setSelected(inOffice);
      statusOutOfOfficeButton.setSelected(!inOffice);
      DatePickerHelper.setDate(this, birthdayPickerButton, employee.getBirthday());
      hideBirthdayCheckBox.setChecked(employee.isHideMyBirthday());
      aboutMeText.setText(employee.getAboutMe());
      departmentText.setText(employee.getDepartmentName());
      // Keeps the stored department id so saving without opening the chooser keeps the department.
      departmentId = employee.getDepartmentId();
      behaviourText.setText(employee.getBehaviour());
      innText.setText(employee.getInn());
      passportDataText.setText(employee.getPassportData());
    }
  }

  /**
   * Opens the screen for a new employee.
   */
  public static void intentActivity(Context context) { intentActivity(context, NO_ID); }
  
  /**
   * Opens the screen for the employee with this database id; NO_ID means a new one.
   */
  public static void intentActivity(Context context, int id) {
    Intent intent = new Intent(context, EmployeeEditActivity.class);
    intent.putExtra("_id", id);
    context.startActivity(intent);
  }
}
