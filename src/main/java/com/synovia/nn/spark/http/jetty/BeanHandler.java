/*
 * Jetty handler that reads one Java-serialized request bean from each HTTP request body,
 * dispatches on its code to ModelManager and writes one serialized response bean back. Before any
 * class is loaded, deserialization is limited by name to the request-bean package, the protobuf
 * wrapper class and byte arrays. A rejected or unresolvable class is logged, and the handler
 * returns without writing a response. Training updates are only queued here, so their reply
 * acknowledges receipt rather than an applied update.
 */
package com.synovia.nn.spark.http.jetty;

import com.synovia.nn.proto.Adann;
import com.synovia.nn.spark.http.beans.BeanCodes;
import com.synovia.nn.spark.http.beans.request.EvalMetricUpdateRequestBean;
import com.synovia.nn.spark.http.beans.request.RequestBean;
import com.synovia.nn.spark.http.beans.request.TrainingUpdateRequestBean;
import com.synovia.nn.spark.http.beans.response.DoneResponseBean;
import com.synovia.nn.spark.http.beans.response.EvalOpResponseBean;
import com.synovia.nn.spark.http.beans.response.ModelResponseBean;
import com.synovia.nn.spark.http.beans.response.ResponseBean;
import com.synovia.nn.spark.http.beans.response.TrainOpResponseBean;
import com.synovia.nn.spark.wrappers.ProtobufMessageWrapper;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BeanHandler extends AbstractHandler {
	private static final Logger LOG = LoggerFactory.getLogger(BeanHandler.class);

	/**
	 * Shared with HttpParamServer, which calls the same manager from the driver side while Jetty
	 * threads call it from here.
	 */
	private ModelManager mModelManager;

	public BeanHandler(ModelManager modelManager) {
		mModelManager = modelManager;
	}

	@Override
	public void handle(String target, Request request, HttpServletRequest httpServletRequest,
			HttpServletResponse httpServletResponse) throws IOException, ServletException {
		ObjectInputStream ois = null;
		RequestBean requestBean = null;
		try {
			// Anonymous subclass that overrides resolveClass, so each class named in the stream is
			// checked before it is resolved.
			ois = new ObjectInputStream(httpServletRequest.getInputStream()) {
				// Only the request beans and what they hold are read from the network.
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					String name = desc.getName();
					// Names under the request-bean package plus a dot pass, so classes in its
					// subpackages also pass. The wrapper must match its exact name, and "[B" is
					// the JVM name for byte[].
					if (!name.startsWith(RequestBean.class.getPackage().getName() + ".")
							&& !name.equals(ProtobufMessageWrapper.class.getName()) && !name.equals("[B")) {
						throw new InvalidClassException(name, "not a request bean");
					}
					return super.resolveClass(desc);
				}
			};
			// The cast expects the top-level object to be a RequestBean; a permitted class of
			// another type throws ClassCastException, which the catch below does not handle.
			requestBean = (RequestBean) ois.readObject();
			
			LOG.trace(String.format("Received request bean with code = %d", requestBean.getCode()));
		} catch (ClassNotFoundException | InvalidClassException ex) {
			LOG.info("Couldn't deserialize update message, going to ignore it", ex);
		} finally {
			if (ois != null) {
				try {
					ois.close();
				} catch (IOException ex) {
					LOG.info("Error closing ObjectInputStream", ex);
				}
			}
		}

		// Null here means deserialization was rejected and already logged, so nothing is written
		// back.
		if (requestBean == null) {
			return;
		}

		// processBean returns false only for a code with no case in its switch; no response is
		// written then.
		if (!processBean(httpServletResponse, requestBean)) {
			LOG.warn(String.format("Unhadled requestBean code: %d", requestBean.getCode()));
		}
	}

	private boolean processBean(HttpServletResponse httpServletResponse, RequestBean requestBean) throws IOException
	{
		ResponseBean responseBean = null;
		switch (requestBean.getCode()) {
			case BeanCodes.TRAIN_UPDATE_REQUEST:
				// updateModel only enqueues the bean, so DoneResponseBean means the update was
				// accepted, not that the model has changed yet.
				mModelManager.updateModel((TrainingUpdateRequestBean) requestBean);
				responseBean = new DoneResponseBean();
				break;
			case BeanCodes.MODEL_REQUEST:
				// getModelData returns a copy taken under the model lock, so the bean holds a
				// consistent snapshot even while the manager thread updates the model.
				responseBean = new ModelResponseBean(mModelManager.getModelData());
				break;
			case BeanCodes.TRAIN_OP_REQUEST:
				responseBean = new TrainOpResponseBean(mModelManager.getTrainOp());
				break;
			case BeanCodes.EVAL_OP_REQUEST:
				responseBean = new EvalOpResponseBean(mModelManager.getEvalOp());
				break;
			case BeanCodes.EVAL_METRIC_UPDATE_REQUEST:
				EvalMetricUpdateRequestBean evalMetricUpdateReqBean = (EvalMetricUpdateRequestBean) requestBean;
				// The wrapped message is rebuilt through a fresh builder and merged into the
				// per-dataset totals, which getMetricAccumulatorData later hands out and clears.
				mModelManager.updateEvalMetric(evalMetricUpdateReqBean.mMetricData.getMessage(Adann.MetricAccumulatorData.newBuilder()));
				responseBean = new DoneResponseBean();
				break;
			default:
				break;
		}
		
		if (responseBean != null) {
			response(httpServletResponse, responseBean);
		}
		return responseBean != null;
	}

	/**
	 * The status is set before the output stream is opened and written, because writing the body
	 * can commit the response headers.
	 */
	private static void response(HttpServletResponse response, ResponseBean responseBean) throws IOException {
		response.setStatus(HttpServletResponse.SC_OK);

		ObjectOutputStream oos = new ObjectOutputStream(response.getOutputStream());
		oos.writeObject(responseBean);
		oos.flush();
		// Closing the ObjectOutputStream also closes the servlet output stream beneath it and ends
		// the body.
		oos.close();
	}
}
