package com.tortavan;

/**
 * Модель одного фото-оверлея карты: изображение, привязанное к местности
 * четырьмя углами в lat/lon.
 */
class PhotoOverlay {
    String  id;
    String  title;               // заголовок для списка
    String  imageFileName;

    /** Прозрачность оверлея: 0.0 прозрачно .. 1.0 непрозрачно. */
    float   opacity = 0.7f;

    /**
     * Углы в мировых latitude/longitude. Углы соответствуют TL/TR/BR/BL
     * самого изображения в пикселях.
     */
    double cornerTopLeftLat, cornerTopLeftLon;
    double cornerTopRightLat, cornerTopRightLon;
    double cornerBottomRightLat, cornerBottomRightLon;
    double cornerBottomLeftLat, cornerBottomLeftLon;

    /**
     * Видно ли изображение. По умолчанию true.
     */
    boolean visible = true;

    PhotoOverlay(String id, String title, String imageFileName) {
        this.id            = id;
        this.title         = title;
        this.imageFileName = imageFileName;
    }

}
