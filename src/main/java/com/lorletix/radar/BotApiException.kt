package com.lorletix.radar

class BotApiException(message: String) : Exception(message)
