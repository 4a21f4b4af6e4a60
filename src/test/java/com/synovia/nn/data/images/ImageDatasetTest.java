/*
 * Checks the image dataset reader on four 6x5 PNGs of one colour each, written into a temporary
 * folder together with a list file and a CSV of class indices. database builds the proto from text
 * format with 4x4 crops, two samples per image and a chosen image-channel count. The tests cover
 * the pixels and labels in batches, skipping of a file no reader decodes, a short feedforward
 * training run on the images, and refusal of a bad channel count or list length.
 */
package com.synovia.nn.data.images;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.synovia.nn.data.DataBatchCpu;
import com.synovia.nn.data.DatasetFactory;
import com.synovia.nn.data.IDataIterator;
import com.synovia.nn.data.IDataset;
import com.synovia.nn.engine.EngineFactory;
import com.synovia.nn.engine.IEngine;
import com.synovia.nn.math.MatrixFactory;
import com.synovia.nn.model.IModel;
import com.synovia.nn.model.ModelFactory;
import com.synovia.nn.proto.Adann;
import com.google.protobuf.TextFormat;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageDatasetTest {
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	// one colour per image, so any random crop has the same pixels
	private static final int[] RGB = { 0xff8000, 0x0000ff, 0x336699, 0xffffff };
	/**
	 * Class index of each image, expanded to one-hot over 3 classes in the label channel.
	 */
	private static final int[] LABELS = { 2, 0, 1, 2 };

	@Before
	public void setUp() throws Exception {
		File img = mTmp.newFolder("img");
		StringBuilder list = new StringBuilder();
		StringBuilder labels = new StringBuilder();
		for (int i = 0; i < RGB.length; i++) {
			// Width 6 and height 5, matching image_size [6, 5] in database.
			BufferedImage image = new BufferedImage(6, 5, BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < 6; x++)
				for (int y = 0; y < 5; y++)
					image.setRGB(x, y, RGB[i]);
			ImageIO.write(image, "png", new File(img, i + ".png"));
			list.append(i).append(".png\n");
			labels.append(LABELS[i]).append('\n');
		}
		Files.write(new File(mTmp.getRoot(), "list.txt").toPath(), list.toString().getBytes(StandardCharsets.UTF_8));
		Files.write(new File(mTmp.getRoot(), "labels.csv").toPath(), labels.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * size is compared with the four lines of list.txt, and channels becomes image_channels; the
	 * refusal test varies both.
	 */
	private Adann.Database database(int size, int channels) throws Exception {
		Adann.Database.Builder db = Adann.Database.newBuilder();
		// The Java string reaches text format as list\\.txt, which the parser unescapes to
		// list\.txt, so the dot is escaped in the template.
		TextFormat.merge("images { path_prefix: '" + mTmp.getRoot() + "' train { size: " + size
				+ " channels { name: 'image' is_image: true file_template: 'list\\\\.txt' image_path_prefix: '"
				+ new File(mTmp.getRoot(), "img") + "' image_size: [6, 5] sample_size: [4, 4] image_channels: " + channels
				+ " samples_per_image: 2 }"
				+ " channels { name: 'label' file_template: 'labels\\\\.csv' dimensions: 3 sparse: true } } }", db);
		return db.build();
	}

	@Test
	public void batchesCarryPixelsAndOneHotLabelsOfTheFiles() throws Exception {
		MatrixFactory.initialize(1, -2);
		IDataset dataset = DatasetFactory.create(database(4, 3), 1);
		try {
			IDataIterator it = dataset.trainSet();
			// two crops per image: images 0 and 1, then 2 and 3
			it.setBatchSize(4);
			// Two batches of four cover 4 images times 2 crops, which makes 8 samples.
			for (int b = 0; b < 2; b++) {
				DataBatchCpu batch = it.nextCpu();
				// A 4x4 crop with 3 channels gives 48 values per sample, the row length checked
				// below.
				assertArrayEquals(new int[] { 4, 4, 3, 4 }, batch.getChannel("image").shape());
				float[][] pixels = batch.getChannel("image").toArray();
				float[][] labels = batch.getChannel("label").toArray();
				for (int row = 0; row < 4; row++) {
					// Rows 0 and 1 come from image 2b, and rows 2 and 3 from image 2b+1.
					int i = 2 * b + row / 2;
					float[] expected = new float[48];
					// Channel c fills its own block of 16 values; for 0x336699, red is 0x33/255 =
					// 0.2, green 0x66/255 = 0.4 and blue 0x99/255 = 0.6.
					for (int c = 0; c < 3; c++)
						Arrays.fill(expected, 16 * c, 16 * c + 16, ((RGB[i] >> (16 - 8 * c)) & 0xff) / 255f);
					assertArrayEquals("image " + i, expected, pixels[row], 1e-6f);
					float[] oneHot = new float[3];
					oneHot[LABELS[i]] = 1;
					assertArrayEquals("label " + i, oneHot, labels[row], 0f);
				}
			}
		} finally {
			dataset.close();
			MatrixFactory.cleanup();
		}
	}

	@Test
	public void fileThatNoReaderDecodesIsSkipped() throws Exception {
		// image 0, a text file named as an image, image 1
		Files.write(new File(mTmp.getRoot(), "img/bad.png").toPath(), "no image".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(mTmp.getRoot(), "list.txt").toPath(), "0.png\nbad.png\n1.png\n".getBytes(StandardCharsets.UTF_8));
		// Dataset size 3 matches the three list lines; the label channel at index 1 is removed, so
		// only the image channel is read.
		Adann.Database.Builder db = database(3, 3).toBuilder();
		db.getImagesBuilder().getTrainBuilder().removeChannels(1);
		MatrixFactory.initialize(1, -2);
		IDataset dataset = DatasetFactory.create(db.build(), 1);
		try {
			IDataIterator it = dataset.trainSet();
			// With two crops per image and no samples from the bad file, a batch of 4 holds image
			// 0 twice and then image 1 twice.
			it.setBatchSize(4);
			// two crops of image 0 (no blue), then two of image 1 (all blue)
			float[][] pixels = it.nextCpu().getChannel("image").toArray();
			assertEquals(4, pixels.length);
			// Index 47 is the last blue value: 0 for 0xff8000 and 1 for 0x0000ff.
			assertEquals(0f, pixels[1][47], 0f);
			assertEquals(1f, pixels[2][47], 0f);
		} finally {
			dataset.close();
			MatrixFactory.cleanup();
		}
	}

	@Test
	public void feedforwardModelTrainsOnImages() throws Exception {
		Adann.Operation.Builder op = Adann.Operation.newBuilder();
		// A softmax layer over 48 inputs, one 4x4x3 crop, trained for at most 10 SGD steps of
		// batch 4.
		TextFormat.merge("local { gpu_id: -2 }"
				+ " model_data { name: 'img' type: FEEDFORWARD"
				+ "  hyper_params { base_learningrate: 0.1 initialization: DENSE_GAUSSIAN_SQRT_FAN_IN sigma: 1.0 }"
				+ "  layers { name: 'input' input { dimensions: 48 data_channel: 'image' } }"
				+ "  layers { name: 'output' hyper_params { nonlinearity: SOFTMAX } feedforward { dimensions: 3 } }"
				+ "  edges { node1: 'input' node2: 'output' feedforward {} }"
				+ "  cost { cost_function: CROSS_ENTROPY target_data_channel: 'label' } }"
				+ " train_op { random_seed: 1 eval_after_iterations: 5 checkpoint_after_iterations: 100"
				+ "  optimizer { sgd { batch_size: 4 gradient_adjust: MOMENTUM termination_criteria { max_iterations: 10 }"
				+ "   model_selection_criteria: METRICS_CLASSIFICATION_ERROR_RATE monitoring_metrics: METRICS_CROSS_ENTROPY } } }"
				+ " eval_op { batch_size: 4 performance_metrics: METRICS_CLASSIFICATION_ERROR_RATE }", op);
		// This test never calls MatrixFactory.initialize; the engine is created before the dataset
		// and model, and its cleanup runs in finally.
		IEngine engine = EngineFactory.create(op.getModelData(), op.getLocal(), op.getTrainOp(), op.getEvalOp());
		IDataset dataset = DatasetFactory.create(database(4, 3), 1);
		try {
			IModel model = ModelFactory.create(op.getModelData());
			Adann.ModelData before = model.toProto();
			engine.fit(model, dataset);
			// Checks only that fitting changed the parameters, not how well they classify.
			assertNotEquals(before, model.toProto());
		} finally {
			dataset.close();
			engine.cleanup();
		}
	}

	@Test
	public void badChannelCountAndListLengthAreRefused() throws Exception {
		MatrixFactory.initialize(1, -2);
		try {
			// Pairs of dataset size and image_channels: 2 and 5 must be refused as channel counts,
			// and size 3 against four list lines as a length mismatch.
			for (int[] sizeAndChannels : new int[][] { { 4, 2 }, { 4, 5 }, { 3, 3 } }) {
				try {
					DatasetFactory.create(database(sizeAndChannels[0], sizeAndChannels[1]), 1);
					fail("accepted size " + sizeAndChannels[0] + ", image_channels " + sizeAndChannels[1]);
				} catch (IllegalArgumentException ex) {
					// Size 4 selects the channel-count message; only the size-3 case expects the
					// image-count message.
					assertTrue(ex.getMessage(), ex.getMessage().contains(sizeAndChannels[0] == 4
							? "invalid value for image_channels: " + sizeAndChannels[1]
							: "Number of images (4) doesn't match dataset size (3)"));
				}
			}
		} finally {
			MatrixFactory.cleanup();
		}
	}
}
