package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.notice;

public class NoticeData {
}
