package com.example.scanpack

/** 待保存的一张照片：路径和拍照时间 */
data class GalleryItem(val path: String, val timestamp: Long)
