package com.garvovia.app.widget

/** Виджет аффирмации дня; логика обновления общая с MoonWidget. */
class AffirmationWidget : MoonWidget()
