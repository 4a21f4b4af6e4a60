/*
 * Checks that ProtoUtil.parse reads the same Operation back from a text file and from a binary
 * file and resets the builder it is given, and that SparkTrainConf turns a fractional
 * update_obsoleted_minutes into milliseconds.
 */
package com.synovia.nn.util;

import static org.junit.Assert.assertEquals;

import com.synovia.nn.proto.Adann;
import com.synovia.nn.spark.common.SparkTrainConf;
import com.google.protobuf.TextFormat;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProtoUtilTest {
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	@Test
	public void operationReadsBackFromTextAndBinary() throws Exception {
		Adann.Operation op = Adann.Operation.newBuilder()
				.setModelData(Adann.ModelData.newBuilder().setName("m")
						.addLayers(Adann.LayerData.newBuilder().setName("input")
								.setInput(Adann.InputLayerData.newBuilder().addDimensions(4).setDataChannel("data"))))
				.setTrainOp(Adann.TrainOperation.newBuilder().setCheckpointPath("/tmp/x").setRandomSeed(7))
				.build();

		// The text file has the upper-case name op.PBTXT and the binary one op.pb, and both must
		// parse to op.
		File text = mTmp.newFile("op.PBTXT");
		Files.write(text.toPath(), TextFormat.printToString(op).getBytes(StandardCharsets.UTF_8));
		File binary = mTmp.newFile("op.pb");
		Files.write(binary.toPath(), op.toByteArray());

		// the builder is cleared first, so what it held before does not carry over
		Adann.Operation.Builder builder = Adann.Operation.newBuilder().setLocal(Adann.LocalEngine.newBuilder().setGpuId(3));
		// The same builder is reused for all three parses, so each one also checks that the reset
		// happens.
		assertEquals(op, ProtoUtil.parse(text.getPath(), builder).build());
		assertEquals(op, ProtoUtil.parse(binary.getPath(), builder).build());

		// update_obsoleted_minutes takes fractions of a minute
		File spark = mTmp.newFile("spark.pbtxt");
		Files.write(spark.toPath(), "spark { update_obsoleted_minutes: 1.5 }".getBytes(StandardCharsets.UTF_8));
		Adann.Operation sparkOp = ProtoUtil.parse(spark.getPath(), builder).build();
		// 1.5 minutes × 60,000 ms = 90,000 ms.
		assertEquals(90000L, new SparkTrainConf(sparkOp.getSpark(), sparkOp.getTrainOp()).getUpdateObsoletedTime());
	}
}
