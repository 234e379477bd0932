/*
 * Describes one interactive element placed on an issue page, either a hotspot or a picker: its
 * page, link target, corner coordinates, colour, shape, settings and gallery images. The TYPE_,
 * SHAPE_, SETTING_ and GALLERY_ constants are powers of two, so Settings can hold several flags at
 * once. The helper methods test LinkTypeId either by equality or by bit mask. The object travels
 * between Android components as a Parcelable: writeToParcel and the Parcel constructor list the
 * same fields in the same order, and CREATOR rebuilds it. IssueGalleryId, ListOverlayItems,
 * OverlayParentId and isHotSpotVisible are not written to the parcel, so a rebuilt copy holds
 * their defaults.
 */
package com.dorvavo.magclonerreader.datamodel;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorvavo.magclonerreader.datamodel.v5.IssueGalleryImage;

import java.util.ArrayList;

/**
 * Object used for both Hotspots and 'Pickers'
 */
public class Picker implements Parcelable {

    /**
     * Link type codes stored in LinkTypeId; each is a distinct power of two, so isVideo can test a
     * group of them with one mask.
     */
    public static final int TYPE_URL = 1;
    public static final int TYPE_PAGE_JUMP = 2;
    public static final int TYPE_VIDEO = 4;
    public static final int TYPE_GALLERY = 8;
    public static final int TYPE_AUTOVIDEO = 16;
    public static final int TYPE_EMAIL = 32;
    public static final int TYPE_PHONE = 128;
    public static final int TYPE_AUDIO = 256;
    public static final int TYPE_360_GALLERY = 512;
    public static final int TYPE_CROSSWORD = 1024;
    public static final int TYPE_HOTSPOT = 2048;
    public static final int TYPE_WEBVIEW = 4096;
    public static final int TYPE_TEXTBLOCK = 8192;
    public static final int TYPE_EMBEDDED_HTML = 16384;
    public static final int TYPE_MULTI_HOTSPOT = 32768;
    public static final int TYPE_CLOSE_BUTTON = 65536;

    public static final int TYPE_HEIGHT = 131072;

    public static final int SHAPE_RECTANGLE = 1;
    public static final int SHAPE_CIRCLE = 2;
    public static final int SHAPE_OUTLINE = 4;
    public static final int SHAPE_UNDERLINE = 8;
    public static final int SHAPE_TRANSPARENT = 16;

    /**
     * Flags combined with OR into Settings; for example Settings = 192 (64 + 128) makes both
     * isPlayButtonShown and isTransparentBackground return true.
     */
    public static final int SETTING_NO_RESIZING_GALLERY = 1;
    public static final int SETTING_SIZE_TO_HORIZONTAL = 2;
    public static final int SETTING_SIZE_TO_VERTICAL = 4;
    public static final int SETTING_NON_EXPANDABLE_GALLERY = 8;
    public static final int SETTING_STOP_PLAYING_AUDIO_ON_PAGE_TURN = 16;
    public static final int SETTING_OPEN_IN_BROWSER = 32;
    public static final int SETTING_DISPLAY_PLAY_BUTTON = 64;
    public static final int SETTING_TRANSPARENT_BACKGROUND = 128;

    public static final int SETTING_NO_RESIZE_WEBVIEW = 256;
    public static final int SETTING_ANIMATION_PLAY_ONCE = 512;
    public static final int SETTING_RADIO_BUTTON = 1024;
    public static final int SETTING_NO_CONTOLS = 2048;
    public static final int SETTING_FULLSCREEN_HOTSPOT = 4096;

    public static final int SETTING_ANCHOR_LEFT = 8192;
    public static final int SETTING_ANCHOR_CENTER = 16384;
    public static final int SETTING_ANCHOR_RIGHT = 32768;
    public static final int SETTING_ANCHOR_TOP = 65536;
    public static final int SETTING_ANCHOR_MIDDLE = 131072;
    public static final int SETTING_ANCHOR_BOTTOM = 262144;

    public static final int GALLERY_NORMAL = 1;
    public static final int GALLERY_VERTICAL = 2;
    public static final int GALLERY_360 = 4;
    public static final int GALLERY_ANIMATED = 8;
    public static final int GALLERY_ALLOW_SAVE = 16;
    public static final int GALLERY_PAN = 32;
    public static final int GALLERY_FLIP = 64;

    public int Id;
    public int IssueId;
    public int PageNumber;
    public String Name;
    public String Hyperlink;
    public boolean Enabled;
    public float TopLeftX;
    public float TopLeftY;
    public float BottomRightX;
    public float BottomRightY;
    public int LinkTypeId;
    public int Red;
    public int Green;
    public int Blue;
    public int IssueHyperlinkShapeId;
    public boolean IPadCustomBuild;
    public boolean IsHotSpot;
    public int PickerElementId;
    public boolean MediaOption;
    /**
     * Bit set of the SETTING_ flags, read by the isNonExpandable, isTransparentBackground,
     * isPlayButtonShown and IsFullScreenHotSpot tests.
     */
    public int Settings;
    public ArrayList<IssueGalleryImage> ListIssueGalleryImageAppData;
    public ArrayList<Integer> ListOverlayItems;
    public String HTML;
    public int IssueGalleryId;
    /**For multi HotSpot picker */
    public int OverlayParentId;
    /**For multi HotSpot picker */
    public boolean isHotSpotVisible = false;


    /**
     * True only for an exact URL, email or single hotspot type; a LinkTypeId that combines bits,
     * such as 33, matches none of the cases.
     */
    public boolean isButton(){
        boolean button = false;
        if(LinkTypeId == TYPE_URL ||
           LinkTypeId == TYPE_EMAIL ||
           LinkTypeId == TYPE_HOTSPOT) {
            button = true;
        }
        return button;
    }


    public boolean isVideo(){
        // Masks against 4 | 16 = 20: LinkTypeId 16 gives 16 & 20 = 16, so true, while 8 gives 0,
        // so false. Any value with either bit set counts, even when other bits are set too.
        return (LinkTypeId & (TYPE_VIDEO | TYPE_AUTOVIDEO)) != 0;
    }

    public boolean isNonExpandable(){
        return (Settings & SETTING_NON_EXPANDABLE_GALLERY) != 0;
    }

    public boolean isTransparentBackground(){
        return (Settings & SETTING_TRANSPARENT_BACKGROUND) != 0;
    }

    public boolean isPlayButtonShown(){
        return (Settings & SETTING_DISPLAY_PLAY_BUTTON) != 0;
    }

    public boolean IsFullScreenHotSpot(){
        return (Settings & SETTING_FULLSCREEN_HOTSPOT) != 0;
    }

    /**
     * Matches by equality the hotspot, multi hotspot and close button types, unlike isButton,
     * which leaves out the last two.
     */
    public boolean IsHotSpotActivator(){
        return LinkTypeId == Picker.TYPE_HOTSPOT ||
                LinkTypeId == Picker.TYPE_MULTI_HOTSPOT ||
                LinkTypeId == Picker.TYPE_CLOSE_BUTTON;
    }

    @Override
    public String toString(){
        return "Picker: Type=" + getTypeToString() + " | " + Id + " | " + Name;
    }

    /**
     * Maps an exact LinkTypeId to a label for toString; any value not listed, including combined
     * bits, yields an empty string.
     */
    private String getTypeToString(){
        String type = "";
        switch(LinkTypeId) {
            case TYPE_URL:  type="Url"; break;
            case TYPE_PAGE_JUMP: type="Page Jump"; break;
            case TYPE_VIDEO:  type="Video"; break;
            case TYPE_GALLERY:  type="Gallery"; break;
            case TYPE_AUTOVIDEO: type="Auto Video"; break;
            case TYPE_EMAIL: type="Email"; break;
            case TYPE_PHONE: type="Phone"; break;
            case TYPE_AUDIO:  type="Audio"; break;
            case TYPE_360_GALLERY:  type="360 Gallery"; break;
            case TYPE_CROSSWORD: type="Crossword"; break;
            case TYPE_HOTSPOT: type="Hotspot"; break;
            case TYPE_WEBVIEW:  type="Webview"; break;
            case TYPE_TEXTBLOCK:  type="Textblock"; break;
            case TYPE_EMBEDDED_HTML: type="Embedded Html"; break;
            case TYPE_MULTI_HOTSPOT: type="Multi Hotspot"; break;
            case TYPE_CLOSE_BUTTON: type="Close button"; break;
            case TYPE_HEIGHT: type="Height"; break;
        }
        return type;
    }


    /**
     * Decided by the shape id, not the link type or settings: true only when IssueHyperlinkShapeId
     * equals SHAPE_CIRCLE (2).
     */
    public boolean isAutoStartVideo() {
        return IssueHyperlinkShapeId == SHAPE_CIRCLE;
    }

    /**
     * Covers page jump, phone, email, URL and audio; unlike isButton it includes page jump, phone
     * and audio but excludes hotspots.
     */
    public boolean isStandardButton(){
        boolean standard = false;
        if(LinkTypeId == Picker.TYPE_PAGE_JUMP ||
                LinkTypeId == Picker.TYPE_PHONE ||
                LinkTypeId == Picker.TYPE_EMAIL ||
                LinkTypeId == Picker.TYPE_URL ||
                LinkTypeId == Picker.TYPE_AUDIO){
            standard = true;
        }
        return standard;
    }


    /**
     * Reads fields in exactly the order and types that writeToParcel writes them; a field added to
     * one method must be added at the same position in the other, or every later read gets the
     * wrong bytes.
     */
    public Picker(Parcel in) {
        Id = in.readInt();
        IssueId = in.readInt();
        PageNumber = in.readInt();
        Name = in.readString();
        Hyperlink = in.readString();
        // writeValue boxed the primitive, so readValue returns a Boolean that is unboxed here; it
        // cannot be null because the written field was a primitive.
        Enabled = (Boolean) in.readValue(null);
        TopLeftX = in.readFloat();
        TopLeftY = in.readFloat();
        BottomRightX = in.readFloat();
        BottomRightY = in.readFloat();
        LinkTypeId = in.readInt();
        Red = in.readInt();
        Green = in.readInt();
        Blue = in.readInt();
        IssueHyperlinkShapeId = in.readInt();
        IPadCustomBuild = (Boolean) in.readValue(null);
        IsHotSpot = (Boolean) in.readValue(null);
        PickerElementId = in.readInt();
        MediaOption = (Boolean) in.readValue(null);
        Settings = in.readInt();
        // A new list is created first because readTypedList fills an existing list rather than
        // returning one.
        ListIssueGalleryImageAppData = new ArrayList<IssueGalleryImage>();
        in.readTypedList(ListIssueGalleryImageAppData, IssueGalleryImage.CREATOR);
        HTML = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(Id);
        dest.writeInt(IssueId);
        dest.writeInt(PageNumber);
        dest.writeString(Name);
        dest.writeString(Hyperlink);
        dest.writeValue(Enabled);
        dest.writeFloat(TopLeftX);
        dest.writeFloat(TopLeftY);
        dest.writeFloat(BottomRightX);
        dest.writeFloat(BottomRightY);
        dest.writeInt(LinkTypeId);
        dest.writeInt(Red);
        dest.writeInt(Green);
        dest.writeInt(Blue);
        dest.writeInt(IssueHyperlinkShapeId);
        dest.writeValue(IPadCustomBuild);
        dest.writeValue(IsHotSpot);
        dest.writeInt(PickerElementId);
        dest.writeValue(MediaOption);
        dest.writeInt(Settings);
        dest.writeTypedList(ListIssueGalleryImageAppData);
        dest.writeString(HTML);
    }

    /**
     * Android looks up this static CREATOR field by name to rebuild Picker objects from a parcel,
     * which is why the compiler sees it as unused.
     */
    @SuppressWarnings("unused")
    public static final Parcelable.Creator<Picker> CREATOR = new Parcelable.Creator<Picker>() {
        @Override
        public Picker createFromParcel(Parcel in) {
            return new Picker(in);
        }

        @Override
        public Picker[] newArray(int size) {
            return new Picker[size];
        }
    };
}
