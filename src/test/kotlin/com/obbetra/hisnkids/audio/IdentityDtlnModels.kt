package com.obbetra.hisnkids.audio

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Two tiny ONNX models with the DTLN models' input and output names and shapes: model 1 returns a
 * mask of ones, model 2 scales the block by 1/4 and both pass the states on. With them the engine's
 * FFT, mask, inverse FFT and overlap-add give back the input delayed by 384 samples.
 */
object IdentityDtlnModels {
    /**
     * Writes just enough protobuf to build an ONNX model by hand.
     */
    private class Pb {
        val out = ByteArrayOutputStream()
        /**
         * Base-128 varint: seven bits per byte, low group first, top bit set on every byte but the
         * last. 300 becomes 0xAC 0x02.
         */
        private fun varint(value: Long) {
            var v = value
            while (v and 0x7FL.inv() != 0L) { out.write(((v and 0x7F) or 0x80).toInt()); v = v ushr 7 }
            out.write(v.toInt())
        }
        /**
         * The tag is field << 3 plus the wire type: 0 for a varint here, 2 for a length-prefixed
         * value in bytes.
         */
        fun int(field: Int, v: Long) = apply { varint((field shl 3).toLong()); varint(v) }
        fun bytes(field: Int, b: ByteArray) = apply { varint((field shl 3 or 2).toLong()); varint(b.size.toLong()); out.write(b) }
        fun str(field: Int, s: String) = bytes(field, s.toByteArray())
        fun msg(field: Int, m: Pb) = bytes(field, m.out.toByteArray())
    }

    /**
     * ValueInfoProto: the name, then a float tensor type (elem_type 1) with one shape entry per
     * dim.
     */
    private fun value(name: String, vararg dims: Long) = Pb().str(1, name).msg(2, Pb().msg(1,
        Pb().int(1, 1).msg(2, dims.fold(Pb()) { shape, d -> shape.msg(1, Pb().int(1, d)) })))

    private fun node(op: String, output: String, vararg inputs: String) =
        inputs.fold(Pb()) { n, i -> n.str(1, i) }.str(2, output).str(4, op)

    /**
     * TensorProto: data_type 1 is float, field 8 is the name and field 9 holds the raw
     * little-endian bytes.
     */
    private fun scalar(name: String, v: Float) =
        Pb().int(2, 1).str(8, name).bytes(9, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(v).array())

    /**
     * ModelProto with IR version 7, the graph in field 7 and opset 13 imported in field 8.
     */
    private fun model(graph: Pb) = Pb().int(1, 7).msg(7, graph.str(2, "g")).msg(8, Pb().int(2, 13)).out.toByteArray()

    /**
     * input_2 × 0 + 1 gives a mask of ones whatever the spectrum. 257 = 512 / 2 + 1 bins.
     */
    val model1: ByteArray = model(Pb()
        .msg(1, node("Mul", "zeroed", "input_2", "zero")).msg(1, node("Add", "activation_2", "zeroed", "one"))
        .msg(1, node("Identity", "tf_op_layer_stack_2", "input_3"))
        .msg(5, scalar("zero", 0f)).msg(5, scalar("one", 1f))
        .msg(11, value("input_2", 1, 1, 257)).msg(11, value("input_3", 1, 2, 128, 2))
        .msg(12, value("activation_2", 1, 1, 257)).msg(12, value("tf_op_layer_stack_2", 1, 2, 128, 2)))

    val model2: ByteArray = model(Pb()
        .msg(1, node("Mul", "conv1d_3", "input_4", "quarter")).msg(1, node("Identity", "tf_op_layer_stack_5", "input_5"))
        .msg(5, scalar("quarter", 0.25f))
        .msg(11, value("input_4", 1, 1, 512)).msg(11, value("input_5", 1, 2, 128, 2))
        .msg(12, value("conv1d_3", 1, 1, 512)).msg(12, value("tf_op_layer_stack_5", 1, 2, 128, 2)))
}
