package com.meldezo.crownrush

// Self-promotion card: a product name, a one-line pitch, a button label and the link it opens.
data class HouseAd(val id: String, val name: String, val line: String, val cta: String, val url: String)
