package app.ai

import com.pelrofen.tianshu.message.data.AIRecognizeResultMessage

/**
 *识别结果
 */
class AiRecognizeResultHolder(val message: AIRecognizeResultMessage)
